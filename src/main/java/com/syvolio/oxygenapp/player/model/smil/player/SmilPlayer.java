package com.syvolio.oxygenapp.player.model.smil.player;

import android.util.Log;

import com.syvolio.oxygenapp.player.application.CompositeSmilPlayerEventHandler;
import com.syvolio.oxygenapp.player.application.helper.ContentHelper;
import com.syvolio.oxygenapp.player.model.cache.FileCache;
import com.syvolio.oxygenapp.player.model.resource.DownloadableResource;
import com.syvolio.oxygenapp.player.model.resource.DownloadableResourceNewVersionCallbackHandler;
import com.syvolio.oxygenapp.player.model.resource.LocalWebsiteResource;
import com.syvolio.oxygenapp.player.model.resource.Resource;
import com.syvolio.oxygenapp.player.model.resource.ResourcePool;
import com.syvolio.oxygenapp.player.model.resource.SmilResource;
import com.syvolio.oxygenapp.player.model.smil.item.ContentPlaylistItem;
import com.syvolio.oxygenapp.player.model.smil.item.LocalWebsitePlaylistItem;
import com.syvolio.oxygenapp.player.model.smil.item.PlaylistItem;
import com.syvolio.oxygenapp.player.model.smil.item.PlaylistItemEventHandler;
import com.syvolio.oxygenapp.player.model.smil.log.PlayLog;
import com.syvolio.oxygenapp.player.model.smil.log.ScreenshotReport;
import com.syvolio.oxygenapp.player.model.smil.time.SmilTime;
import com.sysara.framework.util.CheckUtil;
import com.sysara.framework.util.FileUtil;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Objects;

/**
 * Driven by periodic update() calls. The status moves from INITIALIZING to READY or
 * FAILED_TO_INITIALIZE, and while READY a newer SMIL is loaded beside the running one before it
 * replaces it.
 */
public class SmilPlayer implements DownloadableResourceNewVersionCallbackHandler, PlaylistItemEventHandler
{
	public enum PlayerStatus
	{
		INITIALIZING, FAILED_TO_INITIALIZE, READY,
	}

	public enum PlayerEvent
	{
		INITIALIZED, FAILED_TO_INITIALIZE, SMIL_UPDATED, SMIL_UPDATE_FAILED, SHOW_CONTENT,
	}

	/**
	 * Wrapper structure to pass along presentation context together with the content.
	 */
	public class PresentationContent
	{
		public ContentPlaylistItem item = null;
		public Resource resource = null;
		public String region = "";
		public int volume = ContentPlaylistItem.DFAULT_VOLUME;
	}

	private static final String TAG = "SmilPlayer";

	/**
	 * In seconds; multiplied by 1000 to compare against master time in milliseconds, so play() is
	 * retried at most once per second.
	 */
	private static final int RESTART_PLAYBACK_INTERVAL = 1; // 1 = 1 sec

	/**
	 * Seconds between local saves of unsent play log entries, measured against wall-clock time: 10
	 * * 1000 = 10000 ms.
	 */
	private static final int LOCAL_SAVING_INTERVAL = 10;

	private String _playerId;
	private FileCache _cache;
	private SmilResource _smil;
	private PlayLog _playLog = null;
	private ScreenshotReport _screenshotReport = null;
	private ResourcePool _resourcePool;
	private PlayerStatus _playerStatus = PlayerStatus.INITIALIZING;
	private SmilResource _upcomingSmil = null;
	/**
	 * Both timestamps are in milliseconds; 0 lets the first READY update act at once.
	 */
	private long _tsLastNewVersionCheck = 0;
	private long _tsLastPlayAttempt = 0;

	/**
	 * Holds items between their NOW_PLAYING and NOW_STOPPED events; an item must never be added
	 * twice.
	 */
	public HashSet<ContentPlaylistItem> _currentPlaybackItems;

	public CompositeSmilPlayerEventHandler _smilPlayerEventHandler = new CompositeSmilPlayerEventHandler();

	/**
	 * Default constructor.
	 *
	 * @param url         URL under which the SMIL file is retrieved from.
	 * @param playerId    Unique identifier of this player. Will be included in extended logging.
	 * @param cacheDir    Path of cache directory where to store all locally stored media data.
	 * @param reserveSize Reserve size passed on to the file cache.
	 */
	public SmilPlayer(String url, String playerId, String cacheDir, long reserveSize)
	{
		CheckUtil.checkArg(!url.isEmpty());
		CheckUtil.checkArg(!playerId.isEmpty());
		CheckUtil.checkArg(!cacheDir.isEmpty());

		Log.i(TAG, "Starting SMIL player. SMIL assigned: " + url + "...");

		_playerId = playerId;
		_cache = new FileCache(cacheDir, reserveSize);
		_currentPlaybackItems = new HashSet<>();
		_smil = new SmilResource(url, _playerId, _cache);

		Log.i(TAG, "Before loading SMIL, ping the server with a HEAD request (via new version check) to " + url + "...");

		// While INITIALIZING, the answer to this check always triggers _smil.load(), whatever the
		// newVersion flag says.
		_smil.checkIfNewVersionExists(this);
	}

	/**
	 * Destructor. Cleanly shutdowns the SMIL player and all it's ressources.
	 */
	public void dispose()
	{
		Log.i(TAG, "Disposing SMIL player...");

		// Must run before _currentPlaybackItems is nulled, since it iterates a copy of that set.
		stopShowingAllItems();

		_currentPlaybackItems = null;

		if (_playLog != null) _playLog.writeUnsentLogsToLocalStorage();

		_smil.dispose();
		_smil = null;

		if (null != _upcomingSmil)
		{
			_upcomingSmil.dispose();
			_upcomingSmil = null;
		}

		if (null != _resourcePool)
		{
			_resourcePool.dispose();
			_resourcePool = null;
		}

		_playLog = null;
		_screenshotReport = null;

		_cache = null;

		_playerStatus = PlayerStatus.INITIALIZING;
	}

	/**
	 * Updates player & SMIL structure.
	 */
	public void update()
	{
		switch (_playerStatus)
		{
			case INITIALIZING:
				handleInitialization();
				break;

			case FAILED_TO_INITIALIZE:
				// Highly unlikely to happen at all, the client should recognize
				// that the player wasn't able to properly initialize, thus is remained un-initialized.
				//
				// Case clause is still necessary to avoid reaching default signalizing a programming error.

				break;

			case READY:
				handlePlayback();
				break;

			default:
				throw new IllegalStateException("Must not happen!");
		}
	}

	/*================================
				Playlist Playback
	  ================================*/

	/**
	 * Handles regular playlist loading and playlist playback behavior.
	 */
	private void handlePlayback()
	{
		if (_playerStatus != PlayerStatus.READY)
		{
			throw new AssertionError();
		}

		// Always let the resource pool check if resources that were previously queued to get downloaded
		// can finally be removed from the queue to start their actual download.
		_resourcePool.update();

		if (!_smil.getPlaylist().isPlaying())
		{
			// Should typically be started here, in case calling start() failed in the first context of a successful SMIL loading.
			// Happens if player is creating resources in the pool but no content was loaded yet to play upon start directly.
			if (SmilTime.getMasterTime() - _tsLastPlayAttempt > RESTART_PLAYBACK_INTERVAL * 1000)
			{
				Log.d(TAG, "Player wasn't playing, automatically (re)starting now!... (could be because no playable items were loaded yet)");

				_smil.getPlaylist().play();
				_tsLastPlayAttempt = SmilTime.getMasterTime();
			}
		}

		// Normal update case to keep playlist running
		_smil.getPlaylist().update();

		// Check for SMIL Updates periodically
		if (_upcomingSmil == null)
		{
			// The refresh interval is in seconds; the 1000L keeps the product in long range. No
			// new check starts while an update is still being downloaded.
			if (SmilTime.getMasterTime() - _tsLastNewVersionCheck > _smil.getRefreshInterval() * 1000L)
			{
				_smil.checkIfNewVersionExists(this);

				_tsLastNewVersionCheck = SmilTime.getMasterTime();
			}
		}
		else
		{
			// If player is initialized, a new version of the SMIL file may be retrieved/downloaded outside the initialization phase.
			queryLoadStatusOfUpcomingSmil();
		}

		// Check Playlog status
		if (_playLog != null)
		{
			checkForSubmittingPlaylog();
		}

		// Check Screenshot report status
		if (_screenshotReport != null)
		{
			checkForSubmittingScreenshotReport();
		}
	}

	/*==================================
	   Handling of Smil File Retrieval
	  ==================================*/

	/**
	 * Configures/overrides the SmilResource, its ResourcePool settings config for real-time playback or creates them if they didn't exist.
	 * This method should be called after the SMIL was successfully initially loaded at the very beginning, as well as
	 * after the SMIL successfully has been checked for being already loaded or has been replaced/updated at runtime.
	 */
	private void activateNewSmil(final boolean tryLoadingFromCache)
	{
		if (null == _smil)
		{
			throw new AssertionError();
		}

		if (_smil.getLoadStatus() != Resource.LoadStatus.SUCCESSFUL)
		{
			throw new AssertionError();
		}

		if (_playLog != null)
		{
			throw new AssertionError();
		}

		if (_screenshotReport != null)
		{
			throw new AssertionError();
		}

		if (null != _resourcePool)
		{
			throw new AssertionError();
		}

		Log.i(TAG, "Activating new or updated SMIL file...");

		// Set before the pool and logs exist so that playback events from the new playlist reach
		// this player.
		_smil.getPlaylist().setEventHandler(this);

		// Playlog & ScreenshotReport
		createPlayLog();

		createScreenshotReport();

		// Resource Pool
		Log.i(TAG, "Creating resource pool to prepare loading of resources...");
		// Initial activation passes true here (so false reaches the pool); a run-time update
		// passes false (so true reaches the pool).
		_resourcePool = new ResourcePool(_cache, _smil.getPlaylist(), !tryLoadingFromCache);

		// Keep the SMIL file itself when cleaning up the cache
		ArrayList<String> fileNames = new ArrayList<>();
		fileNames.add(_smil.getUrl());

		_resourcePool.deleteUnusedCacheFiles(fileNames);
	}

	/*=============================
		 Initialization Behavior
	  =============================*/

	/**
	 * Handles what to do when player is still trying to load/initially activate the SMIL file.
	 */
	private void handleInitialization()
	{
		if (_playerStatus != PlayerStatus.INITIALIZING)
		{
			throw new AssertionError();
		}

		Resource.LoadStatus loadStatus = _smil.getLoadStatus();

		if (loadStatus == Resource.LoadStatus.SUCCESSFUL)
		{
			Log.i(TAG, "Successfully downloaded and parsed SMIL file.");

			// Set up playlist playback, resource pool, logs, etc. for real-time play back.
			activateNewSmil(true);

			// Only init the last new version check timestamp AFTER the SMIL was loaded (or confirmed to be already loaded via HEAD request).
			_tsLastNewVersionCheck = 0;

			_tsLastPlayAttempt = 0;

			// Set before notifying listeners so that a listener may already call getSmil(), which
			// requires READY.
			_playerStatus = PlayerStatus.READY;

			Log.i(TAG, "Player successfully initialized!");

			// Notify callback that SMIL player successfully initialized
			if (_smilPlayerEventHandler.getRegisteredListenerCount() > 0)
			{
				_smilPlayerEventHandler.onSmilPlayerEvent(PlayerEvent.INITIALIZED, null);
			}

			_tsLastNewVersionCheck = 0;
		}
		else if (loadStatus == Resource.LoadStatus.FAILED)
		{
			// Notify callback that SMIL player failed to initialize
			Log.e(TAG, "Player failed to initialize! SMIL file could not be loaded!");

			// Set before notifying so that listeners observe the final status; update() does
			// nothing further in this state.
			_playerStatus = PlayerStatus.FAILED_TO_INITIALIZE;

			if (_smilPlayerEventHandler.getRegisteredListenerCount() > 0)
			{
				_smilPlayerEventHandler.onSmilPlayerEvent(PlayerEvent.FAILED_TO_INITIALIZE, _smil.getLoadError());
			}
		}
		else
		{
			// Was still loading, wait some more time
		}
	}

	/*==========================
	   Handling of New Version
	  ==========================*/

	/**
	 * Resource event handler which handles callbacks about whether a newer version of the SMIL file available.
	 * <p>
	 * This callback method is invoked by the SMIL file resource which will run a HEAD request it's configured URL.
	 * <p>
	 * With this callback, it's now known whether the cached copy of the SMIL file remains valid, or whether it has to be
	 * downloaded (again) for further use (whether initializing player or for updating SMIL out of a running player state).
	 *
	 * @param caller     The resource object that generated the callback.
	 * @param newVersion true if a newer version of the SMIL file exists on server, false if cached file is still up-to-date.
	 */
	@Override
	public void onNewVersionAvailable(final DownloadableResource caller, final boolean newVersion)
	{
		// Only the active SMIL ever starts a version check; _upcomingSmil always loads directly
		// from URL.
		if (caller != _smil)
		{
			throw new AssertionError();
		}

		// handlePlayback() never starts a check while an update is pending, so a result can't
		// arrive with one in flight.
		if (null != _upcomingSmil)
		{
			throw new AssertionError();
		}

		if (_playerStatus == PlayerStatus.INITIALIZING)
		{
			Log.i(TAG, "Performed HEAD request to SMIL server. Now continuing initialization...");

			_smil.setLoadBehavior(DownloadableResource.LoadBehavior.LOAD_DEFAULT);
			_smil.load();
		}
		else if (_playerStatus == PlayerStatus.READY)
		{
			if (newVersion)
			{
				Log.i(TAG, "New version of SMIL file found on server! Preparing download...");

				// Save backup copy of last working SMIL file
				createSmilFileBackup();

				// Load new version from server
				_upcomingSmil = new SmilResource(_smil.getUrl(), _playerId, _cache);
				_upcomingSmil.setLoadBehavior(DownloadableResource.LoadBehavior.LOAD_FROM_URL);
				_upcomingSmil.load();
			}
			else
			{
				Log.i(TAG, "Cached copy of SMIL file is still up-to-date with server version!");

				// If SMIL is unchanged and local, then only check for newer versions of resources referenced in the SMIL player
				_resourcePool.checkForDownloadableResourceUpdates();
			}
		}
		else
		{
			Log.w(TAG, "Retrieved result of new version check, but player is not (or no longer) in ready state! Ignoring...");
		}
	}

	private void queryLoadStatusOfUpcomingSmil()
	{
		if (_playerStatus != PlayerStatus.READY)
		{
			throw new AssertionError();
		}

		if (null == _upcomingSmil)
		{
			throw new AssertionError();
		}

		Resource.LoadStatus loadStatus = _upcomingSmil.getLoadStatus();

		if (loadStatus == Resource.LoadStatus.SUCCESSFUL)
		{
			Log.i(TAG, "Successfully downloaded and parsed run-time updated SMIL file. Activating now...");

			// Destroy existing playlist, logs, resource pool before they are recreated by the activateNewSmil() call.
			stopShowingAllItems();

			// The new play log reads back what the old one saves here
			if (_playLog != null) _playLog.writeUnsentLogsToLocalStorage();
			_playLog = null;
			_screenshotReport = null;

			_resourcePool.dispose();
			_resourcePool = null;

			// The old SMIL is disposed only after its items and pool are gone.
			_smil.dispose();

			// Reconfigure player state to new SMIL version
			_smil = _upcomingSmil;

			_upcomingSmil = null;

			// activateNewSmil() asserts that play log, screenshot report and pool are null, hence
			// the clearing above. The old _smil is never kept as a fallback here.
			activateNewSmil(false);

			// Notify callback that updated SMIL file has been applied to running player
			if (_smilPlayerEventHandler.getRegisteredListenerCount() > 0)
			{
				_smilPlayerEventHandler.onSmilPlayerEvent(PlayerEvent.SMIL_UPDATED, null);
			}

			Log.i(TAG, "Successfully updated SMIL file and resources at run-time!");
		}
		else if (loadStatus == Resource.LoadStatus.FAILED)
		{
			// It's not critical for the player itself if an updated SMIL file doesn't load/parse successfully.
			// However, it's important to inform the client / server that the wanted updated wasn't successful.
			String failureMsg = "An updated SMIL file was found, but couldn't successfully be downloaded or parsed at run-time! "
					+ "Continue running on the old SMIL file! Error = " + _upcomingSmil.getLoadError();

			// Restore the backup copy of the previous SMIL file as the updated one failed to load.
			restoreSmilFileBackup();

			_upcomingSmil.dispose();
			_upcomingSmil = null;

			// Notify callback that SMIL player wasn't able to switch to updated SMIL file
			if (_smilPlayerEventHandler.getRegisteredListenerCount() > 0)
			{
				_smilPlayerEventHandler.onSmilPlayerEvent(PlayerEvent.SMIL_UPDATE_FAILED, failureMsg);
			}

			Log.w(TAG, failureMsg);
		}
		else
		{
			// Was still loading, wait some more time
		}
	}

	/*=======================================
	 Handling of Playlog and Screenshot Report
	 =======================================*/

	/**
	 * Callback for if a playlist item is being set as currently playing or if it was set as currently stopping.
	 *
	 * @param item  Playlist item that changed its playback status.
	 * @param event Used playhead event.
	 */
	@Override
	public void onPlaybackEvent(final PlaylistItem item, final PlaylistItem.PlaybackEvent event)
	{
		if (null == item)
		{
			throw new AssertionError();
		}

		switch (event)
		{
			case NOW_PLAYING:

				if (item instanceof ContentPlaylistItem)
				{
					startShowingItem((ContentPlaylistItem) item);
				}

				break;
			case NOW_STOPPED:

				if (item instanceof ContentPlaylistItem)
				{
					completeShowingItem((ContentPlaylistItem) item);
				}

				break;
			default:
				break;
		}
	}

	/**
	 * Internal method which is called to signalize that the presentation of the specified item is now starting.
	 */
	private void startShowingItem(final ContentPlaylistItem item)
	{
		if (_playerStatus != PlayerStatus.READY)
		{
			throw new AssertionError();
		}

		if (null == item)
		{
			throw new AssertionError();
		}

		if (!item.isPlaying())
		{
			throw new AssertionError();
		}

		// Unlike the other checks, this throws IllegalStateException even when assertions are off.
		if (_currentPlaybackItems.contains(item))
		{
			throw new IllegalStateException("startShowingItem() tried showing an item which is already in the current items list! URL=" + item.getSrc());
		}

		_currentPlaybackItems.add(item);

		// Without listeners the item is still tracked; only the presentation is skipped.
		if (_smilPlayerEventHandler.getRegisteredListenerCount() > 0)
		{
			// Send details of the item to show to the client, or show timeout content if its resource isn't loaded yet.
			Resource res = _resourcePool.get(item.getSrc());

			// An unloaded resource shows timeout content instead, and the item's duration is
			// shortened by PlayTimeoutContent().
			if (res.getLoadStatus() == Resource.LoadStatus.SUCCESSFUL)
			{
				PresentationContent details = new PresentationContent();
				details.item = item;
				details.resource = res;
				details.region = item.getRegion();
				details.volume = item.getVolume();

				_smilPlayerEventHandler.onSmilPlayerEvent(PlayerEvent.SHOW_CONTENT, details);
			}
			else
			{
				PlayTimeoutContent(item);
			}
		}
	}

	/**
	 * Stops the specified item, which must currently be displayed, with the given stop reason.
	 */
	public void stopShowingItem(final ContentPlaylistItem item, PlaylistItem.PlaybackStopReason stopReason)
	{
		if (_playerStatus != PlayerStatus.READY)
		{
			throw new IllegalStateException("SmilPlayer failed to mark content as stopped. Player is not yet initialized");
		}

		// Only items recorded through NOW_PLAYING can be stopped this way; other items throw
		// instead of being ignored.
		if (!_currentPlaybackItems.contains(item))
		{
			throw new IllegalStateException("SmilPlayer failed to mark content as stopped. The specified item is not recorded to be currently displayed right now! Item=" + item.getSrc());
		}

		item.stop(stopReason);
	}

	/**
	 * Iterates over all items that that may be currently displayed on screen and notifies them to mark theirselves as stopped.
	 */
	public void stopShowingAllItems()
	{
		// E.g. if player wasn't (yet) initialized before this
		if (_playerStatus == PlayerStatus.FAILED_TO_INITIALIZE || _playerStatus == PlayerStatus.INITIALIZING)
		{
			return;
		}

		if (_playerStatus != PlayerStatus.READY)
		{
			throw new AssertionError();
		}

		Log.i(TAG, "Stopping all items that may currently be playing...");

		// A copy is iterated because stopping an item can lead to completeShowingItem() removing
		// it from the set during the loop.
		HashSet<ContentPlaylistItem> itemsCopy = new HashSet<>(_currentPlaybackItems);

		for (ContentPlaylistItem item : itemsCopy)
		{
			item.stop(PlaylistItem.PlaybackStopReason.INTERRUPTED);
		}
	}

	/**
	 * Internal method which handles end of presentation for item: writes the play log entry and removes it from the currently displayed items.
	 */
	private void completeShowingItem(final ContentPlaylistItem item)
	{
		if (_playerStatus != PlayerStatus.READY)
		{
			throw new AssertionError();
		}

		if (!_currentPlaybackItems.contains(item))
		{
			throw new AssertionError();
		}

		// Failed playbacks are never logged, and no log is kept when the SMIL has no play log
		// configuration.
		if (_playLog != null && item.isStopped() && item.getPlaybackStopReason() != PlaylistItem.PlaybackStopReason.FAILED_PLAYBACK)
		{
			if (!item.getLogContentId().isEmpty())
			{
				// The entry spans from the item's recorded start time to the current master time.
				_playLog.log(item.getLogContentId(), item.getTimeStartedPlaying(), SmilTime.getMasterTime());
			}
			else
			{
				Log.w(TAG, "Cannot send play log entry! No log content ID set for item with URL=" + item.getSrc() + "!");
			}
		}

		// Disconnect item for player
		_currentPlaybackItems.remove(item);
	}

	/*==================================
					 Misc
	  ==================================*/
	public void debugForceRuntimeSmilUpdate(String overwriteUrl)
	{
		Log.i(TAG, "DEBUG FUNCTIONALITY: enforce a run-time update of the SMIL file and its resources...");

		if (_playerStatus != PlayerStatus.READY)
		{
			throw new AssertionError();
		}

		if (null != _upcomingSmil)
		{
			throw new AssertionError();
		}

		// Back up the current SMIL file before loading the new one
		createSmilFileBackup();

		_upcomingSmil = new SmilResource(overwriteUrl, _playerId, _cache);
		_upcomingSmil.setLoadBehavior(DownloadableResource.LoadBehavior.LOAD_FROM_URL);
		_upcomingSmil.load();
	}

	private void createSmilFileBackup()
	{
		try
		{
			// Renames rather than copies, so no cached SMIL exists under the original path until
			// the new download writes one. A missing file simply means no backup.
			FileUtil.renameTo(_smil.getCacheFileNativePath(), _smil.getCacheFileNativePath() + ".lastWorking");

			Log.i(TAG, "Created backup of current SMIL file in cache.");
		}
		catch (FileNotFoundException ignored)
		{
		}
	}

	private void restoreSmilFileBackup()
	{
		try
		{
			// With no backup present, FileNotFoundException is swallowed and the cache stays as
			// the failed load left it.
			FileUtil.renameTo(_smil.getCacheFileNativePath() + ".lastWorking", _smil.getCacheFileNativePath());

			Log.i(TAG, "Restored backup of cached SMIL file.");
		}
		catch (FileNotFoundException ignored)
		{
		}
	}

	private void createPlayLog()
	{
		if (null == _smil)
		{
			throw new AssertionError();
		}

		if (null != _playLog)
		{
			throw new AssertionError();
		}

		if (_smil.getPlayLogConfig() != null)
		{
			_playLog = new PlayLog(_smil.getPlayLogConfig().url, _playerId, _cache.getFileCachePath());
		}
		else
		{
			Log.w(TAG, "Playlog not available, missing playlog configuration. Ignoring...");
		}
	}

	private void checkForSubmittingPlaylog()
	{
		if (_playerStatus != PlayerStatus.READY)
		{
			throw new AssertionError();
		}

		if (_smil.getPlayLogConfig() == null)
		{
			throw new AssertionError();
		}

		if (_playLog == null)
		{
			throw new AssertionError();
		}

		// Uses wall-clock time, not master time. Example: refreshInterval 60 gives a submit once
		// more than 60000 ms have passed since the last one.
		if (new Date().getTime() - _playLog.getTimestampLastSubmit() > _smil.getPlayLogConfig().refreshInterval * 1000L)
		{
			Log.i(TAG, "Time to submit playlog to server...");

			_playLog.submit();
		}

		if (new Date().getTime() - _playLog.getTimestampLastLocalSave() > LOCAL_SAVING_INTERVAL * 1000)
		{
			_playLog.writeUnsentLogsToLocalStorage();
		}
	}

	private void createScreenshotReport()
	{
		if (null == _smil)
		{
			throw new AssertionError();
		}

		if (null != _screenshotReport)
		{
			throw new AssertionError();
		}

		if (_smil.getScreenshotReportConfig() != null)
		{
			// The report gets its own interval, but the decision to capture is still made in
			// checkForSubmittingScreenshotReport().
			_screenshotReport = new ScreenshotReport(_smil.getScreenshotReportConfig().url, _playerId, _cache.getFileCachePath(), _smil.getScreenshotReportConfig().refreshInterval);
		}
		else
		{
			Log.w(TAG, "Screenshot report not available, missing configuration in SMIL. Ignoring...");
		}
	}

	private void checkForSubmittingScreenshotReport()
	{
		if (_playerStatus != PlayerStatus.READY)
		{
			throw new AssertionError();
		}

		if (_smil.getScreenshotReportConfig() == null)
		{
			throw new AssertionError();
		}

		if (_screenshotReport == null)
		{
			throw new AssertionError();
		}

		// Example: refreshInterval 300 means a capture once more than 300000 ms have passed since
		// the last capture.
		if (new Date().getTime() - _screenshotReport.getTimestampLastCapture() > _smil.getScreenshotReportConfig().refreshInterval * 1000L)
		{
			Log.i(TAG, "Time to submit screenshot to server...");

			_screenshotReport.capture();
		}
	}

	/*============================
			   Accessors
	  ============================*/

	public PlayerStatus getPlayerStatus()
	{
		return _playerStatus;
	}

	/**
	 * Retrieves the SMIL instance, but only after initialization was completed successfully.
	 *
	 * @return SMIL instance used by player.
	 */
	public SmilResource getSmil()
	{
		if (_playerStatus != PlayerStatus.READY)
		{
			throw new IllegalStateException("Cannot retrieve SMIL object before player's loading status is successful!");
		}

		if (null == _smil)
		{
			throw new AssertionError();
		}

		return _smil;
	}

	/**
	 * Sends SHOW_CONTENT without checking the listener count; startShowingItem() checks it before
	 * calling. New timeout content is created on every call.
	 */
	public void PlayTimeoutContent(final ContentPlaylistItem itemWhichShouldBePlayed)
	{
		// Play timeout playlist item instead
		itemWhichShouldBePlayed.setDuration(10);

		if (PlaylistItem.enableLogging) Log.d(TAG, "Wanted to show item '" + itemWhichShouldBePlayed.getSrc() + "', but resource isn't loaded yet. Skipping it and play timeout item.");

		// Create the timeout content with its resource and playlist item
		String url = ContentHelper.Companion.createTimeoutContent(_cache);
		LocalWebsiteResource lwr = ContentHelper.Companion.createTimeoutResourceItem(url, _cache);
		LocalWebsitePlaylistItem lwpi = ContentHelper.Companion.createTimeoutLocalWebsitePlaylistItem(url, itemWhichShouldBePlayed.getRegion());

		PresentationContent details = new PresentationContent();

		ContentHelper.Companion.fillPresentationContent(details, Objects.requireNonNull(lwpi), lwr);

		_smilPlayerEventHandler.onSmilPlayerEvent(PlayerEvent.SHOW_CONTENT, details);
	}
}
