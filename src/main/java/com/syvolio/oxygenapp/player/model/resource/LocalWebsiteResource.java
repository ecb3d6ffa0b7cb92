package com.syvolio.oxygenapp.player.model.resource;

import android.util.Log;

import com.syvolio.oxygenapp.player.model.cache.FileCache;
import com.google.common.io.Files;
import com.sysara.framework.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The downloaded file is a ZIP archive. It is extracted into a folder beside the cached file,
 * named after that file, and its index.html is exposed as a file URI.
 */
public class LocalWebsiteResource extends DownloadableResource {

    /*
     * CLASS MEMBERS
     *
     */

    private static final String TAG = "LocalWebsiteResource";
    public static final String TYPE = "local_website";
    private String _localWebsiteUrl = "";

    /*
     * METHODS
     *
     */

    public LocalWebsiteResource(String url, FileCache cache) {
        super(url, cache);
    }

    /**
     * Replaces the base handler without calling super, so it ends with setLoadingSuccessful or
     * setLoadingFailed itself. Because it runs on every cache load too, the archive is extracted
     * again each time.
     */
    @Override
    public void onResourceDataAvailable() {
        // called after the requested resource has been loaded either from cache or web
        if (!_loadingInProgress) {
            throw new AssertionError();
        }

        byte[] rawData;
        File zippedResourceFolder = null;

        try {
            // unzip downloaded file into folder on device
            rawData = _cache.getCachedFileContents(_url);

            if (rawData == null) {
                throw new RuntimeException("Couldn't load cache file for URL " + _url);
            }

            // filter the filename from path, suffix and make folder
            String zippedResourcePath = _cache.getCachedFilePath(_url);
            File zippedResource = new File(zippedResourcePath);
            // Example: a cached "/c/site.zip" is extracted into "/c/site".
            String extractPathBase = zippedResource.getParent();   // retrieve base drive path
            String zippedResourceFolderPath = extractPathBase + "/" +
                    Files.getNameWithoutExtension(zippedResourcePath);  // build path for extracted files
            zippedResourceFolder = new File(zippedResourceFolderPath);

            // The previous extraction is removed so files from an older archive don't linger.
            if (!zippedResourceFolder.exists()) {
                zippedResourceFolder.mkdir();
            }

            // cleanup!!! before unzipping new
            FileUtil.deleteDirectory(zippedResourceFolder);

            byte[] buffer = new byte[1024];
            ZipInputStream zis = new ZipInputStream(new FileInputStream(zippedResourcePath));
            ZipEntry zipEntry = zis.getNextEntry();

            while (zipEntry != null) {
                // Directory entries are skipped because parent folders are created per file below.
                if (zipEntry.isDirectory()) {  // don't write directories, these will be created together with the files
                    zipEntry = zis.getNextEntry();
                    continue;
                }

                String fileName = zipEntry.getName();
                // The check below compares canonical paths with a trailing separator. This rejects
                // "../" entries and sibling folders sharing the prefix, such as "/c/site2". Any
                // rejected entry fails the whole load.
                File newFile = new File(zippedResourceFolderPath + "/" + fileName);

                // Reject entries that would be written outside of the extraction folder
                if (!newFile.getCanonicalPath().startsWith(zippedResourceFolder.getCanonicalPath() + File.separator)) {
                    throw new SecurityException("Zip entry outside of target folder: " + fileName);
                }

                Log.i(TAG, " --> " + fileName);
                new File(newFile.getParent()).mkdirs();
                FileOutputStream fos = new FileOutputStream(newFile);

                int len;
                while ((len = zis.read(buffer)) > 0) {
                    fos.write(buffer, 0, len);
                }
                fos.close();

                zipEntry = zis.getNextEntry();
            }
            zis.closeEntry();
            zis.close();

            // Assumes index.html sits at the archive root. Its presence is not checked.
            _localWebsiteUrl = new File(zippedResourceFolderPath + "/index.html").toURI().toString();
        } catch (Exception e) {
            setLoadingFailed("Failed extracting zipped website to storage device! src=" + _url + ", message: " + e.getMessage());
            // Any failure removes the partial extraction so it is never served later.
            if (zippedResourceFolder != null && zippedResourceFolder.exists()) {
                // There was an error while extracting files and we must assume folder corrupted etc.
                Log.e(TAG, "Deleting all cached ZIP content");
                FileUtil.deleteDirectory(zippedResourceFolder);
            }
            return;
        }
        Log.i(TAG, "Parsing local website successful: " + _url);
        setLoadingSuccessful();
    }

    //
    // Getter
    //

    public String getLocalWebsiteUrl() {
        return _localWebsiteUrl;
    }

    public String getType() {
        return TYPE;
    }

    //
    // Setter
    //

    public void setLoadingInProgress(Boolean progressState){  // If false, the loadFrom_() functions can be called again
        // Overrides the guard used by the load methods. Setting false lets load() start again.
        _loadingInProgress = progressState;
    }
}
