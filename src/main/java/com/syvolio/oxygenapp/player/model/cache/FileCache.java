/*
 * Stores downloaded file contents on disk, keyed by URL, and keeps a lookup table of URL, file
 * path, last-modified date and content length. The table is read from cache.txt in the cache
 * folder when the cache is built. Every add, update or remove rewrites that whole file, so the
 * in-memory map and the file stay in step. Cache file names come from a name-based UUID of the
 * full URL plus the URL's last path segment. Free space is reported after subtracting a fixed
 * reserve.
 */
package com.syvolio.oxygenapp.player.model.cache;

import android.util.Log;

import com.sysara.framework.util.CheckUtil;
import com.sysara.framework.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class FileCache {

  private static final String TAG = "[FileCache]";

  private static final boolean logCacheReadWrite = false;

  private String _fileCachePath;
  /**
   * Bytes of disk space kept back from what getFileCacheFreeSpace reports.
   */
  private long _reserveSize;
  /**
   * In-memory lookup table keyed by the full URL string, query included; it is the only thing
   * isCached consults, so it does not check whether the file still exists.
   */
  private HashMap<String, FileCacheEntry> _entries;


  public FileCache(String fileCachePath, long reserveSizeInBytes) {
    CheckUtil.checkArg(!fileCachePath.isEmpty());

    Log.i(TAG, " Creating file cache object! Disk space reserve: " + reserveSizeInBytes + " bytes");

    this._fileCachePath = fileCachePath;
    this._reserveSize = reserveSizeInBytes;
    this._entries = new HashMap<String, FileCacheEntry>();

    // load the file cache lookup table
    loadCachingTable();
  }


  public boolean isCached(String url) {
    return _entries.containsKey(url);
  }

  // add file to cache
  public void addToCache(String url, long lastModifiedDate, long contentLength, byte[] fileContent) {
    CheckUtil.checkArg(!url.isEmpty());
    CheckUtil.checkArg(fileContent != null);

    Log.i(TAG, " Saving URL content [" + url + "] to file cache ...");

    FileOutputStream fos = null;
    String cacheFilePath = null;
    boolean saved = false;

    try {
      if (isCached(url)) {
        Log.i(TAG, "   Cached file already exists. Updating cached file!");
      }

      // The path depends only on the URL, so re-adding the same URL overwrites the same file;
      // FileOutputStream truncates it before writing.
      cacheFilePath = buildFilePathFromUrl(url);

      File targetFile = new File(cacheFilePath);

      // if target file does not yet exist, create folders
      if (!targetFile.exists()) {
        // Creates the cache folder on first use.
        targetFile.getParentFile().mkdirs();
        targetFile.createNewFile();
      }
      fos = new FileOutputStream(targetFile);

      // write file content to file
      fos.write(fileContent);
      saved = true;
    } catch (Exception ex) {
      Log.e(TAG, String.format("Failed saving file to file cache. src=%s, message: %s", url, ex.getMessage()));
    } finally {
      try {
        if (fos != null) {
          fos.close();
          fos = null;
        }
      } catch (Exception ex) {
        // A failed close also cancels registration, so a possibly incomplete file never gets a
        // table entry.
        saved = false;
        Log.e(TAG, String.format("Failed saving file to file cache. src=%s, message: %s", url, ex.getMessage()));
      }
    }

    // only register the entry once the file has been written and closed successfully
    if (saved) {
      addCacheEntry(url, lastModifiedDate, contentLength, cacheFilePath);
    }
  }

  // moves an already existing file on the local file system to the file cache, without a file copy operation
  public void addToCacheFromExistingFile(String url, long lastModifiedDate, long contentLength, String localFilePath) {
    CheckUtil.checkArg(!url.isEmpty());
    CheckUtil.checkArg(!localFilePath.isEmpty());

    try {
      // Only checks that the file exists; the given path is registered as-is and the file stays
      // where it is.
      File movedFile = new File(localFilePath);
      if (!movedFile.exists()) throw new FileNotFoundException("Cached file should be existing, but doesn't exist! File = " + localFilePath);
    } catch (Exception ex) {
      Log.e(TAG, String.format("Failed saving file to file cache. src=%s, message: %s", url, ex.getMessage()));
      return;
    }

    addCacheEntry(url, lastModifiedDate, contentLength, localFilePath);
  }


  /**
   * Inserts or overwrites the entry for the URL, then persists the whole table. A second add for
   * the same URL keeps a single entry with the newest values.
   */
  private void addCacheEntry(String url, long lastModifiedDate, long contentLength, String cacheFilePath) {
    if (url.isEmpty()) {
      throw new AssertionError();
    }
    if (cacheFilePath.isEmpty()) {
      throw new AssertionError();
    }

    if (!_entries.containsKey(url)) {
      FileCacheEntry newEntry = new FileCacheEntry(); // no setter for members since class is private and members are package-private
      newEntry.filePath = cacheFilePath;
      newEntry.lastModifiedDate = lastModifiedDate;
      newEntry.contentLength = contentLength;
      _entries.put(url, newEntry);

      Log.i(TAG, "Added '" + url + "' to cache! File path = " + _entries.get(url).filePath);
    } else {
      _entries.get(url).filePath = cacheFilePath;
      _entries.get(url).lastModifiedDate = lastModifiedDate;
      _entries.get(url).contentLength = contentLength;

      Log.i(TAG, "Updated '" + url + "' last modification date or content length in cache! File path = " + _entries.get(url).filePath);
    }

    saveCachingTable();
  }


  public void removeFromCache(String url) {
    Log.i(TAG, " Removing URL content [" + url + "] from file cache...");

    if (isCached(url)) {
      try {
        File cachedFile = new File(_entries.get(url).filePath);

        // first delete the cached file ...
        if (cachedFile.exists()) {
          if (!cachedFile.delete()) {
            throw new RuntimeException("Deleting cache file '" + cachedFile.getName() + "' reported failure!");
          }
        }

        // ... then delete the cached file's folder!
        File cachedFileDir = new File(_entries.get(url).filePath.substring(0, _entries.get(url).filePath.lastIndexOf('.')));
        if (cachedFileDir.exists()) {
          if (!FileUtil.deleteDirectory(cachedFileDir)) {
            throw new RuntimeException("Deleting cache folder '" + cachedFileDir.getName() + "' reported failure!");
          }
        }
      } catch (Exception ex) {
        Log.w(TAG, String.format("Failed deleting file cache file and/or folder. src=%s, message: %s", url, ex.getMessage()));
      }

      // The entry is dropped and the table saved even if deleting the file or folder failed, so
      // removal from the table always happens for a cached URL.
      _entries.remove(url);
      saveCachingTable();
    } else {
      Log.w(TAG, "Tried deleting URL from cache which wasn't actually cached! src=" + url);
    }
  }


  public byte[] getCachedFileContents(String url) {
    CheckUtil.checkArg(!url.isEmpty());

    Log.i(TAG, String.format(" Loading URL [%s] from cached file...", url));

    if (isCached(url)) {
      FileInputStream fis = null;
      byte[] result = null;

      try {
        fis = new FileInputStream(_entries.get(url).filePath);

        // The buffer is sized from the file's length on disk and cast to int, and a single read
        // call fills it.
        long numBytes = new File(_entries.get(url).filePath).length();
        result = new byte[(int)numBytes];

        fis.read(result);
      } catch (Exception ex) {
        // Any failure, including one when closing the stream, makes the method return null, the
        // same as for an uncached URL.
        result = null;
        Log.e(TAG, String.format("Failed loading file from file cache. src=%s, message: %s", url, ex.getMessage()));
      } finally {
        try {
          if (fis != null) {
            fis.close();
            fis = null;
          }
        } catch (Exception ex) {
          result = null;
          Log.e(TAG, String.format("Failed loading file from file cache. src=%s, message: %s", url, ex.getMessage()));
        }
      }

      return result;
    } else {
      Log.w(TAG, "Tried to retrieved a cached file that doesn't exist in cache! URL=" + url);
    }

    return null;
  }

  public long getCachedFileLastModifiedDate(String url) {
    CheckUtil.checkArg(!url.isEmpty());

    if (isCached(url)) {

      return _entries.get(url).lastModifiedDate;
    }

    Log.w(TAG, "Tried to retrieved the last-modified date of a cached file that doesn't exist in file cache! URL=" + url);
    // Zero is returned for unknown URLs, so callers cannot tell them apart from an entry stored
    // with a zero date.
    return 0;
  }

  public long getCachedFileContentLength(String url) {
    CheckUtil.checkArg(!url.isEmpty());

    if (isCached(url)) {

      return _entries.get(url).contentLength;
    }

    Log.w(TAG, "Tried to retrieved the content length of a cached file that doesn't exist in file cache! URL=" + url);
    return 0;
  }

  // return an actual native file reference to cached or local file
  public String getCachedFilePath(String url) {
    CheckUtil.checkArg(!url.isEmpty());

    File cachedFile = null;
    String cachedFilePath="";

    try {
      if (isCached(url)) {

        // The stored path is returned without checking that the file is still on disk; an uncached
        // URL gives an empty string.
        cachedFilePath = _entries.get(url).filePath;
        cachedFile = new File(cachedFilePath);
      }
    } catch (Exception ex) {
      Log.e(TAG, String.format("Failed retrieving cache file reference. src=%s, message: %s", url, ex.getMessage()));
    }

    if (cachedFile != null) {
      return cachedFilePath;
    }

    return "";
  }


  // return a file:// URL to cached or local file, with forward slashes only
  public String getCachedFilePathInUrlFormat(String url) {
    String nativePath = getCachedFilePath(url);

    if (!nativePath.isEmpty()) {
      String result = "file://";
      nativePath = nativePath.replace('\\', '/');
      result += nativePath;
      return result;
    }

    return "";
  }


  public String buildFilePathFromUrl(String url) {
    CheckUtil.checkArg(!url.isEmpty());

    // return file path to cached files, named after the whole URL too, so that two URLs ending
    // in the same file name keep their own files
    return _fileCachePath + "/" + UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)) + "_" + extractFilenameFromUrl(url);
  }

  public ArrayList<String> getAllCachedUrls() {
    // Returns a copy, so callers can change the list without affecting the cache.
    return new ArrayList<>(_entries.keySet());
  }

  public String getFileCachePath() {
    return _fileCachePath;
  }

  public long getFileCacheFreeSpace() {
    // Clamped at zero, e.g. 600 MB free with a 512 MB reserve reports 88 MB, and 400 MB free
    // reports 0.
    return Math.max(new File(_fileCachePath).getFreeSpace() - _reserveSize, 0);
  }

  public long getFileCacheReserveSize() {
    return _reserveSize;
  }


  private void loadCachingTable() {
    FileInputStream inputStream = null;
    BufferedReader bufferedReader = null;
    InputStreamReader inputStreamReader = null;

    try {
      inputStream = new FileInputStream(_fileCachePath + "/cache.txt");
      inputStreamReader = new InputStreamReader(inputStream);
      bufferedReader = new BufferedReader(inputStreamReader);

      // Entries are read in groups of four lines: URL, file path, last-modified date, content
      // length. A short or non-numeric group throws, leaving the entries read before it in the
      // map.
      _entries.clear();

      String url = "";
      while ((url = bufferedReader.readLine()) != null) {
        FileCacheEntry newEntry = new FileCacheEntry(); // no setter for members since class is private and members are package-private
        newEntry.filePath = bufferedReader.readLine();
        String lastModifiedDate = bufferedReader.readLine();
        newEntry.lastModifiedDate = Long.parseLong(lastModifiedDate);
        String contentLength = bufferedReader.readLine();
        newEntry.contentLength = Long.parseLong(contentLength);

        _entries.put(url, newEntry);
      }
    } catch (Exception ex) {
      Log.w(TAG, String.format("Failed loading cache lookup table (corrupt or not existent). Is this the first run of the app? Message: %s", ex.getMessage()));
    } finally {
      try {
        if (inputStream != null) {
          inputStream.close();
          inputStream = null;
        }
      } catch (Exception ex) {
        Log.w(TAG, String.format("Failed loading cache lookup table (corrupt or not existent). Is this the first run of the app? Message: %s", ex.getMessage()));
      }
    }
  }

  /**
   * Writes the four-line-per-entry format that loadCachingTable reads, overwriting the whole file
   * each time; entry order follows the HashMap and is not fixed.
   */
  private void saveCachingTable() {
    FileOutputStream fos = null;

    try {
      File targetFile = new File(_fileCachePath + "/cache.txt");

      // if target file does not yet exist, create it
      if (!targetFile.exists()) {
        targetFile.createNewFile();
      }

      fos = new FileOutputStream(targetFile);

      // collect all cached entries into a string
      StringBuilder tableString = new StringBuilder();
      // iterate over all cache table entries to build up the string content
      for(String key : _entries.keySet()) {
        tableString.append(key);
        // readLine on load accepts either "\n" or "\r\n", so the platform separator round-trips.
        tableString.append(System.getProperty("line.separator"));
        tableString.append(_entries.get(key).filePath);
        tableString.append(System.getProperty("line.separator"));
        tableString.append(String.valueOf(_entries.get(key).lastModifiedDate));
        tableString.append(System.getProperty("line.separator"));
        tableString.append(String.valueOf(_entries.get(key).contentLength));
        tableString.append(System.getProperty("line.separator"));
      }

      // write table file content
      fos.write(tableString.toString().getBytes());
    } catch (Exception ex) {
      Log.e(TAG, String.format("Failed saving cache lookup table, message: %s", ex.getMessage()));
    } finally {
      try {
        if (fos != null) {
          fos.close();
          fos = null;
        }
      } catch (Exception ex) {
        Log.e(TAG, String.format("Failed saving cache lookup table, message: %s", ex.getMessage()));
      }
    }
  }


  private String extractFilenameFromUrl(String url) {
    String urlWithoutQueries = url;

    // strip any server-side parameters from the URL to prevent '/', '\' and '?' chars inside the file name.
    if (url.lastIndexOf('?') != -1) {
      // Cuts at the last '?', so a query containing its own '/' characters cannot leak into the
      // name.
      urlWithoutQueries = url.substring(0, url.lastIndexOf('?'));
    }

    // Takes everything after the last '/'; a URL ending in '/' yields an empty name, leaving the
    // path as the UUID plus "_".
    return urlWithoutQueries.substring(urlWithoutQueries.lastIndexOf('/') + 1, urlWithoutQueries.length());
  }


  /**
   * Plain data holder for one table row, with fields set directly by addCacheEntry and
   * loadCachingTable.
   */
  private class FileCacheEntry {
    String filePath;
    long lastModifiedDate;
    long contentLength;
  }
}
