/*
 * Checks FileCache's bookkeeping on disk. Entries added through one instance are read back by a
 * new instance on the same directory, so the table of URLs, dates, lengths and paths persists. The
 * tests cover storing bytes, adopting an existing file, and removing an entry together with the
 * folder unpacked beside it.
 */
package com.syvolio.oxygenapp.player.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syvolio.oxygenapp.player.model.cache.FileCache;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileCacheTest
{
	/**
	 * The file name of the stored copy comes from the last path segment, not the query string, and
	 * ends in "_site.zip"; a second URL with the same file name is added alongside.
	 */
	private static final String URL = "http://127.0.0.1:1/media/site.zip?version=2";

	@Test
	public void tableIsKeptAcrossInstances() throws Exception
	{
		String dir = Files.createTempDirectory("cache").toString();
		FileCache cache = new FileCache(dir, 0);
		cache.addToCache(URL, 1234, 3, new byte[] {1, 2, 3});
		String path = cache.getCachedFilePath(URL);
		assertTrue(path, path.startsWith(dir + "/") && path.endsWith("_site.zip"));
		cache.addToCache("http://127.0.0.1:1/other/site.zip", 1, 1, new byte[] {4});

		// A fresh instance sees the date 1234, the length 3 and the bytes, so nothing depends on
		// the first instance's memory.
		FileCache reopened = new FileCache(dir, 0);
		assertTrue(reopened.isCached(URL));
		assertEquals(1234, reopened.getCachedFileLastModifiedDate(URL));
		assertEquals(3, reopened.getCachedFileContentLength(URL));
		assertArrayEquals(new byte[] {1, 2, 3}, reopened.getCachedFileContents(URL));
		assertEquals("file://" + path, reopened.getCachedFilePathInUrlFormat(URL));
	}

	@Test
	public void fileAddedInPlaceIsServedFromItsPathUntilRewritten() throws Exception
	{
		String dir = Files.createTempDirectory("cache").toString();
		File existing = new File(dir, "existing.zip");
		Files.write(existing.toPath(), new byte[] {7});
		FileCache cache = new FileCache(dir, 0);
		// The existing file is registered where it lies; writing new bytes for the URL afterwards
		// makes the cache return those bytes.
		cache.addToCacheFromExistingFile(URL, 1, 1, existing.getPath());
		assertEquals(existing.getPath(), cache.getCachedFilePath(URL));

		cache.addToCache(URL, 2, 1, new byte[] {8});
		assertArrayEquals(new byte[] {8}, cache.getCachedFileContents(URL));
	}

	@Test
	public void removingDeletesTheFileAndItsExtractedFolder() throws Exception
	{
		String dir = Files.createTempDirectory("cache").toString();
		FileCache cache = new FileCache(dir, 0);
		cache.addToCache(URL, 1, 1, new byte[] {1});
		String path = cache.getCachedFilePath(URL);
		// Mimics an unpacked archive: a folder named like the cached file without ".zip", with a
		// nested file inside.
		File extracted = new File(path.substring(0, path.length() - ".zip".length()), "sub/index.html");
		extracted.getParentFile().mkdirs();
		extracted.createNewFile();

		cache.removeFromCache(URL);

		assertFalse(new File(path).exists());
		// The whole folder, nested directory included, is deleted along with the file.
		assertFalse(extracted.getParentFile().getParentFile().exists());
		assertFalse(new FileCache(dir, 0).isCached(URL));
	}
}
