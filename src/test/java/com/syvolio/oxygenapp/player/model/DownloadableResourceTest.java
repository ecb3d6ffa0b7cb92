/*
 * Checks how DownloadableResource subclasses combine FileCache with downloads from a local
 * PlayerHarness.Server. load sets the behavior, starts loading and waits on the main looper until
 * loading is over. The test then asks whether the content came from the URL or the cache, and
 * reads the cached bytes back. Every test gets a fresh temporary cache directory and server, so a
 * file is cached only after a load in the same test. The tests also cover HEAD-based update
 * checks, retrying after a failure, and unpacking a zipped website next to its cached archive.
 */
package com.syvolio.oxygenapp.player.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.syvolio.oxygenapp.player.PlayerHarness;
import com.syvolio.oxygenapp.player.model.cache.FileCache;
import com.syvolio.oxygenapp.player.model.resource.DownloadableResource;
import com.syvolio.oxygenapp.player.model.resource.ImageResource;
import com.syvolio.oxygenapp.player.model.resource.LocalWebsiteResource;
import com.syvolio.oxygenapp.player.model.resource.Resource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Loading a file through the cache from the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadableResourceTest
{
	private PlayerHarness.Server _server;
	private FileCache _cache;
	/**
	 * Result of the last update check; null means the callback has not answered yet.
	 */
	private Boolean _newVersion;

	@Before
	public void setUp() throws Exception
	{
		PlayerHarness.boot();
		_server = new PlayerHarness.Server();
		_cache = new FileCache(Files.createTempDirectory("cache").toString(), 0);
	}

	@After
	public void tearDown()
	{
		_server.close();
	}

	/**
	 * Returns the same resource so calls can be chained; loadingInProgress turns false on success
	 * and on failure alike.
	 */
	private <T extends DownloadableResource> T load(T resource, DownloadableResource.LoadBehavior behavior)
	{
		resource.setLoadBehavior(behavior);
		resource.load();
		PlayerHarness.idleUntil(() -> !resource.loadingInProgress(), 5000);
		return resource;
	}

	private ImageResource image()
	{
		return new ImageResource(_server.url("a.png"), _cache);
	}

	private String cached() throws Exception
	{
		// Reads what the cache now holds for the image URL, showing whether a later load replaced
		// the file.
		return new String(_cache.getCachedFileContents(_server.url("a.png")), StandardCharsets.UTF_8);
	}

	@Test
	public void loadDefaultTakesTheCachedFileFirst() throws Exception
	{
		_server.put("a.png", "one");
		ImageResource first = load(image(), DownloadableResource.LoadBehavior.LOAD_DEFAULT);
		assertEquals(Resource.LoadStatus.SUCCESSFUL, first.getLoadStatus());
		assertTrue(first.didLoadFromUrl());

		// The new content has a newer modification time, yet the default behavior still takes the
		// cached copy.
		_server.put("a.png", "two", System.currentTimeMillis());
		ImageResource second = image();
		// No wait follows this load: a cache hit completes synchronously, so the status is already
		// SUCCESSFUL.
		second.load();
		assertEquals(Resource.LoadStatus.SUCCESSFUL, second.getLoadStatus());
		assertTrue(second.didLoadFromCache());
		assertEquals("one", cached());
	}

	@Test
	public void loadFromUrlAlwaysDownloads() throws Exception
	{
		_server.put("a.png", "one");
		load(image(), DownloadableResource.LoadBehavior.LOAD_DEFAULT);
		_server.put("a.png", "two");

		// LOAD_FROM_URL downloads although a cached copy exists, replaces the cached file and
		// points the native path at the cache entry.
		ImageResource again = load(image(), DownloadableResource.LoadBehavior.LOAD_FROM_URL);
		assertTrue(again.didLoadFromUrl());
		assertEquals("two", cached());
		assertEquals(_cache.getCachedFilePath(_server.url("a.png")), again.getCacheFileNativePath());
	}

	@Test
	public void loadFromUrlIfNewerDownloadsOnlyANewerFile() throws Exception
	{
		_server.put("a.png", "one");
		load(image(), DownloadableResource.LoadBehavior.LOAD_DEFAULT);

		// The server file is unchanged, so the newer-check finds nothing and the cache is used;
		// only after a put with the current time does it download.
		ImageResource unchanged = load(image(), DownloadableResource.LoadBehavior.LOAD_FROM_URL_IF_NEWER);
		assertTrue(unchanged.didLoadFromCache());

		_server.put("a.png", "two", System.currentTimeMillis());
		ImageResource newer = load(image(), DownloadableResource.LoadBehavior.LOAD_FROM_URL_IF_NEWER);
		assertTrue(newer.didLoadFromUrl());
		assertEquals("two", cached());
	}

	@Test
	public void headCheckComparesDateAndLengthAndCountsFailuresAsNoNewVersion() throws Exception
	{
		_server.put("a.png", "one");
		ImageResource resource = load(image(), DownloadableResource.LoadBehavior.LOAD_DEFAULT);

		// Matching date and length give false. "longer", dated a minute earlier, differs in
		// length, so it counts as new. "one" has the original length but a newer date, which is
		// also new. After deletion the HEAD request fails, and a failure reports false.
		assertFalse(checkForNewVersion(resource));
		_server.put("a.png", "longer", System.currentTimeMillis() - 60_000);
		assertTrue(checkForNewVersion(resource));
		_server.put("a.png", "one", System.currentTimeMillis());
		assertTrue(checkForNewVersion(resource));
		_server.file("a.png").delete();
		assertFalse(checkForNewVersion(resource));
	}

	private boolean checkForNewVersion(DownloadableResource resource)
	{
		// Resets the sentinel so an answer from an earlier check cannot end the wait.
		_newVersion = null;
		resource.checkIfNewVersionExists((res, newVersion) -> _newVersion = newVersion);
		PlayerHarness.idleUntil(() -> _newVersion != null, 5000);
		return _newVersion;
	}

	@Test
	public void failedDownloadCanBeRetried() throws Exception
	{
		// Nothing is on the server yet, so the download gets a 404, the status is FAILED and
		// nothing enters the cache.
		ImageResource resource = load(image(), DownloadableResource.LoadBehavior.LOAD_DEFAULT);
		assertEquals(Resource.LoadStatus.FAILED, resource.getLoadStatus());
		assertTrue(resource.getLoadError().contains("404"));
		assertFalse(_cache.isCached(_server.url("a.png")));

		_server.put("a.png", "one");
		// The same resource object loads again once the file exists, so a failed resource does not
		// stay FAILED.
		load(resource, DownloadableResource.LoadBehavior.LOAD_DEFAULT);
		assertEquals(Resource.LoadStatus.SUCCESSFUL, resource.getLoadStatus());
	}

	@Test
	public void localWebsiteIsUnzippedBesideTheCachedFile() throws Exception
	{
		zip("site.zip", "index.html", "<html>hello</html>");
		LocalWebsiteResource site = load(new LocalWebsiteResource(_server.url("site.zip"), _cache), DownloadableResource.LoadBehavior.LOAD_DEFAULT);

		assertEquals(Resource.LoadStatus.SUCCESSFUL, site.getLoadStatus());
		String zipPath = _cache.getCachedFilePath(_server.url("site.zip"));
		// The archive is unpacked into a folder named like the cached file without ".zip", and the
		// website URL is the file URI of index.html there.
		File index = new File(zipPath.substring(0, zipPath.length() - ".zip".length()), "index.html");
		assertEquals(index.toURI().toString(), site.getLocalWebsiteUrl());
		assertEquals("<html>hello</html>", new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8));

		// An entry named with "../" would land outside the extraction folder; the load fails with
		// an error and no file appears in the cache directory.
		zip("evil.zip", "../outside.html", "x");
		LocalWebsiteResource evil = load(new LocalWebsiteResource(_server.url("evil.zip"), _cache), DownloadableResource.LoadBehavior.LOAD_DEFAULT);
		assertEquals(Resource.LoadStatus.FAILED, evil.getLoadStatus());
		assertFalse(new File(_cache.getFileCachePath(), "outside.html").exists());
		assertNotNull(evil.getLoadError());
	}

	private void zip(String name, String entry, String content) throws Exception
	{
		// Writes a one-entry zip straight into the server's directory so the resource can download
		// it.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(_server.file(name))))
		{
			zip.putNextEntry(new ZipEntry(entry));
			zip.write(content.getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
	}
}
