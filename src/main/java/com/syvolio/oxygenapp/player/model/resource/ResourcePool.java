package com.syvolio.oxygenapp.player.model.resource;

import android.util.Log;

import com.syvolio.oxygenapp.player.model.cache.FileCache;
import com.syvolio.oxygenapp.player.model.smil.item.ContentPlaylistItem;
import com.syvolio.oxygenapp.player.model.smil.item.PlaylistItem;
import com.sysara.framework.util.CheckUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * This class holds and manages all resources (audio, video, image, ...) found
 * within a SMIL playlist tree. It works off the list of resources to (re)load
 * one downloadable resource at a time.
 * 
 */
public class ResourcePool {
	private static final String TAG = "ResourcePool";
	
	/**
	 * This constant defines the priority order in which resource types are
	 * getting loaded: websites first, then local websites, images, audio
	 * and finally videos.
	 */
	private static final String[] DOWNLOAD_PRIORITIES = new String[] {
		"website",
		"local_website",
		"image",
		"audio",
		"video"
	};
	
	private FileCache _cache;
	/**
	 * Keyed by each content item's src, so the map holds at most one resource per src.
	 */
	private HashMap<String, Resource> _resources;
	/**
	 * Work queue in download priority order. While a download runs, its resource stays at the
	 * head, so update() can drop it with removeFirst() once it finishes.
	 */
	private LinkedList<Resource> _pendingItems;
	private Resource _currentItem = null;
	
	/**
	 * Creates a new resource pool by scanning the whole playlist tree for
	 * resources to load (e.g. resources referenced in nested &lt;par&gt;).
	 * 
	 * If no resources are found in the passed in playlist, an error is thrown!
	 * 
	 * @param cache The cache object used by the resources. Not null.
	 * @param items The playlist to build list of resources to load from. Not null.
	 * @param reloadIfNewer If set to true, downloadable resources use the
	 *        LOAD_FROM_URL_IF_NEWER load behavior, otherwise LOAD_DEFAULT.
	 */
	public ResourcePool(FileCache cache, PlaylistItem items, boolean reloadIfNewer) {
		CheckUtil.checkArg(cache != null);
		_cache = cache;
		
		// Build resource map from playlist.
		_resources = new HashMap<String, Resource>();
		// Must run before the queue is built, because the queue is built only from this map.
		addFromPlaylist(items, reloadIfNewer);
		
		// Build prioritized queue of resources we have to download.
		_pendingItems = buildPrioritizedResourceList();
		
		// Sanity check.
		if (_pendingItems.size() <= 0) {
			// Thrown when no resource in the map has a type listed in DOWNLOAD_PRIORITIES.
			throw new AssertionError();
		}
	}
	
	/**
	 * Disposes the given object. Needs to be called to free the resources
	 * held by this object.
 	 */
	public void dispose() {
		// Each resource is disposed before the map is cleared. Afterwards every field is null, so
		// the pool must not be used again.
		removeAll();
		_currentItem = null;
		_pendingItems.clear();
		_pendingItems = null;
		_resources = null;
		_cache = null;
	}
	
	/**
	 * Returns the total number resources in this pool.
	 * 
	 * @return The total number. Zero or greater.
	 */
	public int size() {
		return _resources.size();
	}
	
	/**
	 * Returns whether the resource pool contains no resources.
	 * 
	 * @return True if the pool is empty, False otherwise.
	 */
	public boolean isEmpty() {
		return _resources.size() == 0;
	}
	
	/**
	 * Allows getting the resource with the given URL from the pool (if existing).
	 * 
	 * @return The resource, if existing. Otherwise, an error is thrown.
	 */
	public Resource get(String url) {
		// A null url fails here with a NullPointerException. The key must match a content item's
		// src exactly.
		CheckUtil.checkArg(!url.isEmpty());
		if (_resources.containsKey(url) == false) {
			throw new RuntimeException("Failed to retrieve resource by URL. No resource with this URL found: " + url);
		}
		return _resources.get(url);
	}
	
	/**
	 * Updates the pool by loading the next resource. This method should be
	 * called periodically to regularly work off the list of resources that
	 * need updating.
	 */
	public void update() {
		// One call may load any number of non-downloadable resources in place, but it starts at
		// most one download. It returns while that download is still running.
		while (_pendingItems.size() > 0) {
			// If we currently have no "current item", and we have a waiting item,
			// then start loading the next item:
			if (_currentItem == null) {
				  final Resource nextItem = _pendingItems.peekFirst();
				  // The head stays queued while downloading. It is removed below only once
				  // loadingInProgress() turns false, which can already happen in this same pass.
				  if (nextItem instanceof DownloadableResource) {
					  // Does need to be downloaded from an internet resource.
					  _currentItem = nextItem;
					  Log.i(TAG, "Start (re)loading resource '" + nextItem.getUrl() + "'...");
					  nextItem.load();
					  
				  }else{
					  // Not a downloadable resource. Load it directly if needed
					  // and remove it from the queue.
					  if (nextItem.getLoadStatus() != Resource.LoadStatus.SUCCESSFUL) {
						  // Not a repeated load if already successful. Load it now.
						  Log.i(TAG, "Start (re)loading resource '" + nextItem.getUrl() + "'...");
						  // Loaded in place and dequeued without waiting, so the loop goes
						  // straight on to the next queued resource.
						  nextItem.load();
					  }else{
						  Log.i(TAG, "No need to reload '" + nextItem.getUrl() + "'...");
					  }
					  _pendingItems.removeFirst();
					  logStats();
					  if (_pendingItems.isEmpty()) {
						  Log.i(TAG, "All resource in download list worked off (must not mean " +
								  "they are actually all successful).");
					  }
				  }
			}
			
			// If we currently have a "current item", check whether its done:
			if (_currentItem != null) {
				// _currentItem is only ever assigned a DownloadableResource.
				if (!(_currentItem instanceof DownloadableResource)) {
					throw new AssertionError();
				}
				if (((DownloadableResource)_currentItem).loadingInProgress() == false) {
					// Download finished. Proceed with next item.
					Log.i(TAG, "Finished (re)loading resource '" + _currentItem.getUrl() + "' = " + _currentItem.getLoadStatus());
					_currentItem = null;
					// The head is still _currentItem here, because nothing is dequeued while a
					// download is running.
					_pendingItems.removeFirst();
					logStats();
					if (_pendingItems.isEmpty()) {
						Log.i(TAG, "All resource in download list worked off (must not mean " +
								"they are actually all successful).");
					}
				}
			}
			
			// If we have a current item, then exit now (continue next update() cycle).
			// Otherwise, loop further to process subsequent resources.
			if (_currentItem != null) {
  				break;
  			}
  		}
	}
	
	/**
	 * Checks whether all resources in this resource pool were loaded successfully.
	 * 
	 * @return True if all were loaded successfully, False otherwise.
	 */
	public boolean allLoadedSuccessfully() {
		// An empty pool counts as all successful.
		for (Map.Entry<String, Resource> res : _resources.entrySet()) {
			if (res.getValue().getLoadStatus() != Resource.LoadStatus.SUCCESSFUL) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Checks whether all resources have finished loading, and at least one has failed.
	 * 
	 * @return True if they are all finished loading and at least one has failed, False otherwise.
	 */
	public boolean allLoadedWithFailedItems() {
		boolean anyFailed = false;
		for (Map.Entry<String, Resource> res : _resources.entrySet()) {
			// Any resource still NOT_LOADED, or in any other status, means loading is not
			// finished, so this returns false.
			if (!(res.getValue().getLoadStatus() == Resource.LoadStatus.SUCCESSFUL ||
				res.getValue().getLoadStatus() == Resource.LoadStatus.FAILED)) {
				return false;
			}
			if (res.getValue().getLoadStatus() == Resource.LoadStatus.FAILED) {
				anyFailed = true;
			}
		}
		// Also false if every resource succeeded or the pool is empty.
		return anyFailed;
	}
	
	/**
	 * Returns a list of failed ones and a description of their failure.
	 * 
	 * @return A list of resource URLs and their failure reasons. Never null.
	 */
	public String getFailedItemsLoadErrors() {
		// Empty string when nothing failed. Entries follow map iteration order, each ending in CR
		// LF.
		String failStr = "";
		for (Map.Entry<String, Resource> res : _resources.entrySet()) {
			if (res.getValue().getLoadStatus() == Resource.LoadStatus.FAILED) {
				failStr += "[" + res.getValue().getUrl() + " -> Error: " + res.getValue().getLoadError() + "]\r\n";
			}
		}
		return failStr;
	}
	
	private void addFromPlaylist(PlaylistItem playlist, boolean reloadIfNewer) {
		CheckUtil.checkArg(playlist != null);
		// Every container visited, nested ones included, must have at least one child or this
		// check fails.
		CheckUtil.checkArg(playlist.getNumChildren() > 0);
		for (int i = 0; i < playlist.getNumChildren(); i++) {
			PlaylistItem item = playlist.getChild(i);
			if (item instanceof ContentPlaylistItem) {
				// The first occurrence of a src wins. A later item with the same src is skipped
				// even if its type differs.
				if (_resources.containsKey(((ContentPlaylistItem)item).getSrc())) {
					// We already have a resource for this. Skip.
					continue;
				}
				Resource newRes;
				
				// Add this resource to the map!
				switch (item.getType()) {
				case "image":
					newRes = new ImageResource(((ContentPlaylistItem)item).getSrc(), _cache);
					break;
				case "video":
					newRes = new VideoResource(((ContentPlaylistItem)item).getSrc(), _cache);
					break;
				case "audio":
					newRes = new AudioResource(((ContentPlaylistItem)item).getSrc(), _cache);
					break;
				case "website":
					newRes = new WebsiteResource(((ContentPlaylistItem)item).getSrc());
					break;
				case "local_website":
					newRes = new LocalWebsiteResource(((ContentPlaylistItem)item).getSrc(), _cache);
					break;
				default:
					// An unknown type aborts construction of the whole pool.
					throw new IllegalStateException("Unsupported playlist item type! type=" + item.getType());
				}
				_resources.put(((ContentPlaylistItem)item).getSrc(), newRes);
				
				// For downloadable resources, set their load behavior:
				if (newRes instanceof DownloadableResource) {
 					if (reloadIfNewer) {
 						((DownloadableResource)newRes).setLoadBehavior(DownloadableResource.LoadBehavior.LOAD_FROM_URL_IF_NEWER);
  					}else{
  						((DownloadableResource)newRes).setLoadBehavior(DownloadableResource.LoadBehavior.LOAD_DEFAULT);
 					}
				}
			}else{
				// Recursively parse this tree item
				addFromPlaylist(item, reloadIfNewer);
			}
		}
	}
	
	/**
	 * Note: If this resource pool has not loaded all of its items yet, it will
	 * skip this call (only logging a warning), and no check will be performed.
	 */
  	public void checkForDownloadableResourceUpdates() {
  		Log.i(TAG, "Checking for updated versions of all resources in current SMIL file...");
  		// Replacing the queue while a download runs would make update() dequeue a resource other
  		// than _currentItem.
  		if (_pendingItems.size() > 0) {
  			Log.w(TAG, "Skipping update check of all resources, as it seems that not " +
  					"all of the original resources have been loaded yet...");
  			return;
  		}
  		// Requeues every resource. Non-downloadable ones reload only if their status is not
  		// SUCCESSFUL.
  		_pendingItems = buildPrioritizedResourceList();
	}
	
	private void removeAll() {
		Log.i(TAG, "Removing all resources from resource pool...");
		for (Map.Entry<String, Resource> res : _resources.entrySet()) {
			res.getValue().dispose();
		}
		_resources.clear();
	}
	
	private LinkedList<Resource> buildPrioritizedResourceList() {
		LinkedList<Resource> list = new LinkedList<Resource>();
		// Types not listed in DOWNLOAD_PRIORITIES are never queued. Within one type the order
		// follows HashMap iteration, which is unspecified.
		for (int i = 0; i < DOWNLOAD_PRIORITIES.length; i++) {
			String resType = DOWNLOAD_PRIORITIES[i];
			for (Map.Entry<String, Resource> res : _resources.entrySet()) {
				if (res.getValue().getType().equals(resType)) {
					list.addLast(res.getValue());
				}
			}
		}
		return list;
	}
	
	/**
	 * Deletes those resources from the cache which are no longer in use in the
	 * current resource pool.
	 * 
	 * @param urlsToKeep Optionally a list of additional resource URLs which
	 * 		  must also NOT be deleted. May be null.
	 */
	public void deleteUnusedCacheFiles(ArrayList<String> urlsToKeep) {
		Log.i(TAG, "Deleting unused cache files...");
		ArrayList<String> cachedFiles = _cache.getAllCachedUrls();
		if (cachedFiles.size() == 0) {
			Log.d(TAG, "-> Cache is empty!");
			return;
		}
		Log.d(TAG, "-> " + cachedFiles.size() + " files currently cached in total");
		for (String cacheUrl : cachedFiles) {
			Log.d(TAG, "  Cached URL: " + cacheUrl);
			// A cached URL is kept if it is in urlsToKeep or is a key of _resources. Both matches
			// use exact string equality.
			if (urlsToKeep != null && urlsToKeep.contains(cacheUrl)) {
	  			Log.d(TAG, "    --> keeping selected file in cache.");
	  			continue;
	  		}
			if (_resources.containsKey(cacheUrl)) {
				// This cached file is still a referenced resource! Keep it.
				Log.d(TAG, "    --> still referenced. Keeping in cache.");
				continue;
			}
			// File is cached but its resource no longer exists in the
			// pool! Remove it from the cache.
			Log.d(TAG, "    --> no longer referenced! Deleting cache item.");
			_cache.removeFromCache(cacheUrl);
		}
	}
	
	private void logStats() {
		int statNumSuccessful = 0;
		int statNumFailed = 0;
		int statNumNotLoaded = 0;
		// Statuses other than these three count only toward the total.
		for (Map.Entry<String, Resource> res : _resources.entrySet()) {
			switch (res.getValue().getLoadStatus()) {
			case NOT_LOADED:
				statNumNotLoaded++;
				break;
			case SUCCESSFUL:
				statNumSuccessful++;
				break;
			case FAILED:
				statNumFailed++;
				break;
			default:
				break;
			}
		}
		Log.i(TAG, "Current items: total=" + _resources.size() + ", successful=" + statNumSuccessful +
				 ", failed=" + statNumFailed + ", to be loaded=" + statNumNotLoaded + " (left in " +
				 "work queue=" + _pendingItems.size() + ")");
	}
}
