/*
 * Checks how the resource pool built from one SMIL sequence downloads, reports failures, reloads
 * newer files and cleans the cache, against the harness server. setUp boots the harness, starts a
 * server holding three files whose content equals their own name, and opens an empty temporary
 * cache. pool builds the playlist from those URLs, and step drives the pool one update at a time
 * and waits for the download that update started. The server is closed after every test.
 */
package com.syvolio.oxygenapp.player.model;

import static com.syvolio.oxygenapp.player.PlayerHarness.element;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syvolio.oxygenapp.player.PlayerHarness;
import com.syvolio.oxygenapp.player.model.cache.FileCache;
import com.syvolio.oxygenapp.player.model.resource.DownloadableResource;
import com.syvolio.oxygenapp.player.model.resource.Resource;
import com.syvolio.oxygenapp.player.model.resource.ResourcePool;
import com.syvolio.oxygenapp.player.model.smil.item.SequentialPlaylist;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcePoolTest
{
	private PlayerHarness.Server _server;
	private FileCache _cache;

	@Before
	public void setUp() throws Exception
	{
		PlayerHarness.boot();
		_server = new PlayerHarness.Server();
		// A new temporary directory per test keeps files cached by one test out of the next.
		_cache = new FileCache(Files.createTempDirectory("cache").toString(), 0);
		// Each file holds its own name as content, so a later test can tell the unchanged i.png
		// from a replaced video by reading the cache.
		for (String file : new String[] {"v.mp4", "a.m4a", "i.png"})
		{
			_server.put(file, file);
		}
	}

	@After
	public void tearDown()
	{
		_server.close();
	}

	/**
	 * Builds a seq with a video, an audio, a par with an image and a web page, then the same image
	 * again. The two img elements share one URL, which is why the pool reports four resources
	 * rather than five. reloadIfNewer goes straight to the pool.
	 */
	private ResourcePool pool(boolean reloadIfNewer) throws Exception
	{
		return new ResourcePool(_cache, new SequentialPlaylist(element("<seq>"
			+ "<video src=\"" + _server.url("v.mp4") + "\"/><audio src=\"" + _server.url("a.m4a") + "\"/>"
			+ "<par><img src=\"" + _server.url("i.png") + "\" dur=\"1s\"/><text src=\"" + _server.url("page.html") + "\" dur=\"1s\"/></par>"
			+ "<img src=\"" + _server.url("i.png") + "\" dur=\"2s\"/></seq>")), reloadIfNewer);
	}

	/**
	 * Updates the pool until its current download is done; returns the resources that were
	 * loading meanwhile.
	 */
	private List<String> step(ResourcePool pool, String... urls)
	{
		// The tests show that one update starts the next pending download, so the loop below sees
		// at most one URL in progress.
		pool.update();
		List<String> loading = new ArrayList<>();
		for (String url : urls)
		{
			// The cast requires every given URL to be a DownloadableResource in the pool, so only
			// the three media files are ever passed, never page.html.
			if (((DownloadableResource) pool.get(_server.url(url))).loadingInProgress())
			{
				loading.add(url);
			}
		}
		// Waits up to 5000 ms for the first URL found loading to finish, and returns at once when
		// nothing was loading. Watching only the first entry is enough because downloads run one
		// at a time.
		PlayerHarness.idleUntil(() -> loading.isEmpty() || !((DownloadableResource) pool.get(_server.url(loading.get(0)))).loadingInProgress(), 5000);
		return loading;
	}

	@Test
	public void loadsWebsitesImagesAudioThenVideoOneDownloadAtATime() throws Exception
	{
		ResourcePool pool = pool(false);
		assertEquals(4, pool.size());

		// The order is traced by three steps: first only i.png loads, then a.m4a, then v.mp4, so
		// images go before audio and audio before video.
		assertEquals(List.of("i.png"), step(pool, "i.png", "a.m4a", "v.mp4"));
		// page.html reports SUCCESSFUL after the first update although the server never received
		// that file.
		assertEquals(Resource.LoadStatus.SUCCESSFUL, pool.get(_server.url("page.html")).getLoadStatus());
		assertEquals(Resource.LoadStatus.NOT_LOADED, pool.get(_server.url("v.mp4")).getLoadStatus());
		assertEquals(List.of("a.m4a"), step(pool, "i.png", "a.m4a", "v.mp4"));
		assertEquals(List.of("v.mp4"), step(pool, "i.png", "a.m4a", "v.mp4"));
		// One more update after the last download is needed before allLoadedSuccessfully turns
		// true.
		pool.update();
		assertTrue(pool.allLoadedSuccessfully());
	}

	@Test
	public void failedItemsAreReported() throws Exception
	{
		// Deleting the audio file on the server makes its download fail; the loop then runs one
		// step more than there are downloadable files.
		_server.file("a.m4a").delete();
		ResourcePool pool = pool(false);
		for (int i = 0; i < 4; i++)
		{
			step(pool, "i.png", "a.m4a", "v.mp4");
		}

		assertFalse(pool.allLoadedSuccessfully());
		assertTrue(pool.allLoadedWithFailedItems());
		// Each error entry has the form url, arrow, message.
		assertTrue(pool.getFailedItemsLoadErrors().contains(_server.url("a.m4a") + " -> Error: Download failed!"));
	}

	@Test
	public void updateCheckDownloadsNewerFiles() throws Exception
	{
		// With reloadIfNewer on, three steps and one update first bring every file into the cache.
		ResourcePool pool = pool(true);
		for (int i = 0; i < 3; i++)
		{
			step(pool, "i.png", "a.m4a", "v.mp4");
		}
		pool.update();
		// Only the video gets a new content and the current time as modification time, so only it
		// counts as newer on the server.
		_server.put("v.mp4", "new video", System.currentTimeMillis());

		// After the check, three more steps must replace the cached video while the image keeps
		// its first content.
		pool.checkForDownloadableResourceUpdates();
		for (int i = 0; i < 3; i++)
		{
			step(pool, "i.png", "a.m4a", "v.mp4");
		}
		assertEquals("new video", new String(_cache.getCachedFileContents(_server.url("v.mp4"))));
		assertEquals("i.png", new String(_cache.getCachedFileContents(_server.url("i.png"))));
	}

	@Test
	public void unusedCacheFilesAreDeleted() throws Exception
	{
		// Three cache entries: one the playlist does not use, the SMIL URL, and one the playlist
		// uses.
		_cache.addToCache(_server.url("old.png"), 1, 1, new byte[] {1});
		_cache.addToCache(_server.url("index.smil"), 1, 1, new byte[] {1});
		_cache.addToCache(_server.url("i.png"), 1, 1, new byte[] {1});

		// The list names URLs to keep besides the pool's own resources; old.png is in neither, so
		// it is the only file removed.
		pool(false).deleteUnusedCacheFiles(new ArrayList<>(List.of(_server.url("index.smil"))));

		assertFalse(_cache.isCached(_server.url("old.png")));
		assertTrue(_cache.isCached(_server.url("index.smil")));
		assertTrue(_cache.isCached(_server.url("i.png")));
	}
}
