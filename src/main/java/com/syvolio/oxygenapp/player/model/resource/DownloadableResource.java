package com.syvolio.oxygenapp.player.model.resource;

import android.os.AsyncTask;
import android.util.Log;

import com.syvolio.oxygenapp.player.application.PlayerApplication;
import com.syvolio.oxygenapp.player.application.SettingsManager;
import com.syvolio.oxygenapp.player.model.cache.FileCache;
import com.sysara.framework.remote.AsyncUrlLoader;
import com.sysara.framework.util.CheckUtil;
import com.sysara.framework.util.FileUtil;

/**
 * Loads one URL through the file cache according to _loadBehavior. It also serves as its own
 * new-version callback, so a HEAD check started by loadFromUrlIfNewer reports back to
 * onNewVersionAvailable. At most one GET and one HEAD loader exist at a time.
 */
public abstract class DownloadableResource extends Resource
        implements AsyncUrlLoader.CallbackHandler, DownloadableResourceNewVersionCallbackHandler {

    /*
     * OBJECT STATE:
     *  - load behavior = configured by user before loading
     *
     * CONVENTIONS:
     *  - On load for class _loadStatus there is three possible cases:
     *      (1) NOT_LOADED => No loading has been completed yet
     *      (2) SUCCESSFUL => Loading successfully completed, e.g. resource ready to use
     *      (3) FAILED     => Loading failed
     *
     */

    /*
     * CLASS MEMBERS
     *
     */

    private static final String TAG = "DownloadableResource";
    protected LoadBehavior _loadBehavior = LoadBehavior.LOAD_DEFAULT;
    protected boolean _loadingInProgress = false;        // True while asynchronous loading from URL or cache is in progress
    private AsyncUrlLoader _urlLoader = null;           // Asynchronous loader for loading resource from URL
    private float _lastReportedDownloadProgress = 0.0f;
    protected boolean _didLoadFromUrl = false;          // True if current load was initiated from URL
    protected boolean _didLoadFromCache = false;        // True if current load was initiated from cache
    private AsyncUrlLoader _urlLoaderHead = null;       // Async loader for checking for new version available before loading a resource
    private boolean _isCheckingForNewVersion = false;
    private DownloadableResourceNewVersionCallbackHandler _newVersionCallback = null;
    protected FileCache _cache;


    /*
     * ENUMS
     *
     */

    public enum LoadBehavior {
        LOAD_DEFAULT,		    // 1. Try loading from cache first, 2. If no cache available or loading from cache fails do: load from URL (Can save internet bandwidth compared if there is cache available)
        LOAD_FROM_URL,          // 1. load from URL (don't load/check cache at all)
        LOAD_FROM_URL_IF_NEWER, // 1. If no cache available: load from URL, 2. or check if new version available -> if yes, load from URL, else: load from cache (Can safe internet bandwith, but will always check/try to download new version.)
    }

    /*
     * METHODS
     *
     */

    public DownloadableResource(String url, FileCache cache) {
        super(url);
        // Every load path dereferences _cache, so it may not be null.
        CheckUtil.checkArg(cache != null);

        _cache = cache;
    }

    /**
     * Disposing both loaders makes onUrlLoaderCallback drop any late events, because they no
     * longer match the stored loader. Afterwards _cache and _url are null, so load() throws until
     * the object is set up again.
     */
    public void dispose() {
        if (_urlLoader != null) {
            _urlLoader.dispose();
            _urlLoader = null;
        }
        if (_urlLoaderHead != null) {
            _urlLoaderHead.dispose();
            _urlLoaderHead = null;
        }
        _cache = null;

        _loadBehavior = LoadBehavior.LOAD_DEFAULT;
        _loadingInProgress = false;                    // True while loading from URL or cache is in progress
        _isCheckingForNewVersion = false;
        _newVersionCallback = null;
        _lastReportedDownloadProgress = 0.0f;
        _didLoadFromUrl = false;
        _didLoadFromCache = false;

        // Runs last, because the base class clears _url, which the log line above it still reads.
        super.dispose();
    }

    /**
     * Returns without effect while any load or HEAD check is running. A repeated call on an
     * already successful resource becomes an update check.
     */
    public void load() {
        if (_loadingInProgress) {
            Log.w(TAG, "Cannot load(), as resource is already being loaded! Ignoring...");
            return;
        }

        if (_loadStatus == LoadStatus.NOT_LOADED || _loadStatus == LoadStatus.FAILED) {
            // Loading didn't yet happen or failed!
            if (_loadStatus == LoadStatus.NOT_LOADED) {
                Log.i(TAG, "load() -> Loading resource... ("+ _loadBehavior +")");
            } else {
                Log.i(TAG, "load() -> Retry loading previously failed resource... ("+ _loadBehavior +")");
            }
            switch (_loadBehavior) {
                case LOAD_DEFAULT:
                    // 1. Try loading from cache first, 2. If no cache available or loading from cache fails do: load from URL
                    if (_cache.isCached(_url)) {
                        loadFromCache();
                    }
                    // loadFromCache finishes synchronously, so the status here is already final.
                    // It also leaves _loadingInProgress false, which loadFromUrl requires.
                    if (!_cache.isCached(_url) || (_cache.isCached(_url) && _loadStatus == LoadStatus.FAILED)) {
                        if (_cache.isCached(_url)) {
                            Log.w(TAG, "Cached resource couldn't be loaded. Try downloading from the web instead!");
                        }
                        // Clears the FAILED status from the cache attempt so it isn't reported
                        // while the download runs.
                        _loadStatus = LoadStatus.NOT_LOADED;
                        loadFromUrl();
                    }
                    break;
                case LOAD_FROM_URL:
                    loadFromUrl();
                    break;
                // If a cached copy exists, a HEAD request runs first and its answer arrives in
                // onNewVersionAvailable. Otherwise the file is downloaded.
                case LOAD_FROM_URL_IF_NEWER:
                    if (_cache.isCached(_url)) {
                        loadFromUrlIfNewer();
                    } else {
                        // no cached data available
                        loadFromUrl();
                    }
                    break;
                default:
                    throw new Error("Unknown load behavior! Must not happen");
            }

        } else {
            // Resource has been loaded before
            if (!_cache.isCached(_url)) {
                // A resource reaches SUCCESSFUL only after its data is in the cache, so a missing
                // entry here means an inconsistent state.
                throw new AssertionError();
            }
            Log.d(TAG, "load() -> Check for update of successfully loaded resource...");
            // A loaded resource is downloaded again only if the HEAD check reports a change.
            loadFromUrlIfNewer();
        }
    }

    /**
     * Asynchronous. If the request can't be started, the callback still receives false,
     * synchronously.
     */
    public void checkIfNewVersionExists(DownloadableResourceNewVersionCallbackHandler callback) {
        CheckUtil.checkArg(callback != null);
        Log.i(TAG, "Check if new version exists [" + _url + "]...");

        // A second request while one is pending is dropped, and its callback is never invoked.
        if (_isCheckingForNewVersion) {
            Log.w(TAG, "Already checking for new version! Ignoring request to check again...");
            return;
        }
        _isCheckingForNewVersion = true;
        _newVersionCallback = callback;
        try {
            _urlLoaderHead = instantiateUrlLoader(AsyncUrlLoader.RequestMethod.HEAD);
            _urlLoaderHead.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            Log.e(TAG, " HEAD request to URL failed: " + _url);
            Log.e(TAG, e.getMessage());
            _isCheckingForNewVersion = false;
            if (_newVersionCallback != null) {
                _newVersionCallback.onNewVersionAvailable(this, false);
            }
            _newVersionCallback = null;
            _urlLoaderHead = null;
        }
    }

    /**
     * Only valid as the result of loadFromUrlIfNewer, which set _loadingInProgress. Any other
     * caller triggers the assertion.
     */
    public void onNewVersionAvailable(DownloadableResource resource, boolean newVersion) {
        if (!_loadingInProgress) {
            throw new AssertionError();
        }
        // Must be cleared before calling loadFromUrl or loadFromCache, since both assert it is
        // false.
        _loadingInProgress = false;
        // Without a newer version, data that is already loaded stays in use. Otherwise the cache
        // is read, with a download as fallback.
        if (newVersion) {
            // New version available
            Log.i(TAG, "  New version detected! --> loading from URL");
            // Downloaded as a new load, like a first one: onResourceDataAvailable expects that.
            _loadStatus = LoadStatus.NOT_LOADED;
            loadFromUrl();
        } else {
            // Old version still current
            if (_loadStatus == LoadStatus.SUCCESSFUL) {
                Log.i(TAG, "  Old version still current or no new version available --> no need to do anything...");
            } else {
                Log.i(TAG, "  Old version still current or no new version available --> loading from cache");
                loadFromCache();
                // The cache read is synchronous, so a failure is known immediately and the
                // download can start right away.
                if (_loadStatus == LoadStatus.FAILED) {
                    Log.w(TAG, "Cached resource couldn't be loaded. Try downloading from the web instead!");
                    loadFromUrl();
                }
            }
        }
    }

    public String getCacheFileNativePath() {
        // Native path of the cached file
        return _cache.getCachedFilePath(_url);
    }

    public String getCacheFileUrl() {
        // Path of the cached file in URL format
        return _cache.getCachedFilePathInUrlFormat(_url);
    }

    //
    // Getter
    //

    public LoadBehavior getLoadBehavior()           { return _loadBehavior; }
    public boolean didLoadFromUrl()                 { return _didLoadFromUrl; }
    public boolean didLoadFromCache()               { return _didLoadFromCache; }
    public boolean loadingInProgress()              { return _loadingInProgress; }

    //
    // Setter
    //

    public void setLoadBehavior(LoadBehavior value) { _loadBehavior = value; }

    //
    // Protected Methods
    //

    protected void onResourceDataAvailable() {
        // Called once the resource data is available, either downloaded or from cache
        if (_loadStatus != LoadStatus.NOT_LOADED && _loadStatus != LoadStatus.FAILED) {
            throw new AssertionError();
        }
        // Subclasses override this and must finish with setLoadingSuccessful or setLoadingFailed.
        // loadFromCache treats a NOT_LOADED status after this call as a failure.
        if (!_loadingInProgress) {
            throw new AssertionError();
        }
        Log.i(TAG, "Resource '" + _url + "' successfully loaded!");
        setLoadingSuccessful();
    }

    /**
     * Requires a load in progress. It clears both the flag and the previous error.
     */
    protected void setLoadingSuccessful() {
        // Call once resource is fully loaded from web or cache
        if (!_loadingInProgress) {
            throw new AssertionError();
        }
        _loadStatus = LoadStatus.SUCCESSFUL;
        _loadingInProgress = false;
        _loadError = "";
    }

    /**
     * Unlike success, this has no precondition. Clearing the flag lets load() retry later.
     */
    protected void setLoadingFailed(String error) {
        // Call once resource loading failed from either web or cache
        _loadStatus = LoadStatus.FAILED;
        _loadingInProgress = false;
        _loadError = error;
        Log.e(TAG, _loadError);
    }

    //
    // Private Methods
    //

    private void loadFromCache() {
        // Load or check for source from/in file cache
        if (_loadingInProgress) {  // To load or re-load: Call dispose() first
            throw new AssertionError();
        }

        // From here until setLoadingSuccessful or setLoadingFailed, nothing else may start a load.
        _loadingInProgress = true;
        _didLoadFromCache = true;
        _didLoadFromUrl = false;
        // The reset makes the check below catch a missing cache entry, and also a data handler
        // that neither succeeded nor failed.
        _loadStatus = LoadStatus.NOT_LOADED;
        if (_cache.isCached(_url)) {
            onResourceDataAvailable();
        }
        // A handler that already called setLoadingFailed leaves FAILED, which is not overwritten
        // here.
        if (_loadStatus == LoadStatus.NOT_LOADED) {
            // It seems that isCached() lied or file couldn't be loaded!
            setLoadingFailed("Loading resource from cache failed!");
        }
    }

    /**
     * Asynchronous. It returns with _loadingInProgress true, and the result arrives through
     * onUrlLoaderCallback.
     */
    private void loadFromUrl() {
        // Load resource from web URL
        if (_loadingInProgress) {  // To load or re-load: Call dispose() first
            throw new AssertionError();
        }
        if (_urlLoader != null) {  // To load or re-load: Call dispose() first
            throw new AssertionError();
        }

        _loadingInProgress = true;
        _didLoadFromUrl = true;
        _didLoadFromCache = false;
        try {
            _urlLoader = instantiateUrlLoader(AsyncUrlLoader.RequestMethod.GET);
            // Reset so the first PROGRESS event of this download is logged.
            _lastReportedDownloadProgress = 0.0f;
            _urlLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            // If the loader can't be started, the load fails synchronously and the loader slot is
            // freed for a retry.
            setLoadingFailed("Failed loading resource from URL: " + _url + ". Error = " + e.getMessage());
            if (_urlLoader != null) {
                _urlLoader.dispose();
            }
            _urlLoader = null;
        }
    }

    private void loadFromUrlIfNewer() {
        // Load resource from web URL only if a newer version is available!
        if (_loadingInProgress) {  // To load or re-load: Call dispose() first
            throw new AssertionError();
        }

        // Stays true until onNewVersionAvailable receives the HEAD result.
        _loadingInProgress = true;
        _didLoadFromUrl = false;
        _didLoadFromCache = false;
        checkIfNewVersionExists(this);
    }

    /**
     * Both GET and HEAD loaders use this setup. Subclasses may override it.
     */
    protected AsyncUrlLoader instantiateUrlLoader(AsyncUrlLoader.RequestMethod requestMethod) {
        PlayerApplication app = PlayerApplication.Companion.getAppContext();
        SettingsManager settings = app.getSettingsManager();
        AsyncUrlLoader loader = new AsyncUrlLoader(_url, requestMethod, this, null);
        loader.setAdditionalRequestProperty("User-Agent", settings.getUserAgentString());
        // The download goes to "<cache path>.temp" and is renamed only on COMPLETED, so a partial
        // download never takes the cache file's name. Example: "/c/a.jpg" downloads to
        // "/c/a.jpg.temp".
        loader.setResponseDataFormat(AsyncUrlLoader.ResponseFormat.WRITE_TO_FILE, _cache.buildFilePathFromUrl(_url) + ".temp");
        return loader;
    }

    /**
     * Events are matched by loader identity, so those from a disposed or replaced loader are
     * ignored.
     */
    @Override
    public void onUrlLoaderCallback(final AsyncUrlLoader loader, final AsyncUrlLoader.LoaderEvent event) {
        switch (loader.getRequestMethod()) {
            case GET:
                if (_urlLoader == null || _urlLoader != loader) {
                    Log.w(TAG, "AsyncUrlLoader callback while old loader was already de-referenced! Ignoring...");
                    return;
                }
                handleGetRequest(event);
                break;
            case HEAD:
                if (_urlLoaderHead == null || _urlLoaderHead != loader) {
                    Log.w(TAG, "AsyncUrlLoader head callback while old head loader was already de-referenced! Ignoring...");
                    return;
                }
                handleHeadRequest(event);
                break;
            default:
                throw new RuntimeException("Must not happen");
        }
    }

    private void handleGetRequest(AsyncUrlLoader.LoaderEvent event) {
        if (_urlLoader == null) {
            Log.w(TAG, "Looks like this resource was disposed while a request was going on. Ignoring response...");
            return;
        }

        // LOAD FROM URL (GET REQUEST)
        switch (event) {
            case PROGRESS:
                // Progress is a fraction from 0 to 1, so 0.01 logs at most once per percentage
                // point. Example: after 0.25 is logged, the next log comes at 0.26 or above.
                if (_urlLoader.getProgress() >= _lastReportedDownloadProgress + 0.01f) {
                    _lastReportedDownloadProgress = _urlLoader.getProgress();
                    Log.i(TAG, "Loaded "+ (_urlLoader.getLoadedBytes()/1024) + "/" + (_urlLoader.getTotalBytes()/1024) + " KB (" + (int)(_urlLoader.getProgress() * 100.0f) + "%) of " + _url);
                }
                break;

            case COMPLETED:
                if (_urlLoader.getHeader() == null) {
                    throw new AssertionError();
                }
                Log.i(TAG, "Download successful: " + _url);
                // Must match the temporary name built in instantiateUrlLoader.
                String tmpFilename = _cache.buildFilePathFromUrl(_url) + ".temp";
                String dstFilename = _cache.buildFilePathFromUrl(_url);
                // The cache entry stores the server's Last-Modified and Content-Length, which the
                // HEAD check later compares against. It must exist before onResourceDataAvailable,
                // because subclasses read the data back through the cache.
                try {
                    FileUtil.renameTo(tmpFilename, dstFilename);
                } catch (Exception e) {
                    setLoadingFailed("Failed renaming temp file to actual storage file name! Url=" + _url + ", error = " + e.getMessage());
                    _urlLoader.dispose();
                    _urlLoader = null;
                    return;
                }

                // Create cache entry for this resource
                _cache.addToCacheFromExistingFile(_url, _urlLoader.getHeader().lastModified, _urlLoader.getHeader().contentLength, dstFilename);

                // Raise callback
                onResourceDataAvailable();

                _urlLoader.dispose();
                _urlLoader = null;
                break;

            case FAILED:
                if (_urlLoader.getLastError() == null) {
                    throw new AssertionError();
                }
                setLoadingFailed("Download failed! Url=" + _url + ", error = " + _urlLoader.getLastError().getMessage());
                _urlLoader.dispose();
                _urlLoader = null;
                break;
        }
    }

    private void handleHeadRequest(AsyncUrlLoader.LoaderEvent event) {
        if (_urlLoaderHead == null) {
            Log.w(TAG, "Looks like this resource was disposed while a request was going on. Ignoring response...");
            return;
        }

        // LOAD FROM URL (HEAD REQUEST)
        if (!_isCheckingForNewVersion) {
            throw new AssertionError();
        }
        if (_newVersionCallback == null) {
            throw new AssertionError();
        }
        switch (event) {
            // The flag is cleared before the callback runs, so the callback may start another
            // load.
            case COMPLETED:
                Log.i(TAG, "HEAD request successful: " + _url);
                _isCheckingForNewVersion = false;

                if (_urlLoaderHead.getHeader() == null) {
                    throw new AssertionError();
                }
                long currentLastModifiedDate = _urlLoaderHead.getHeader().lastModified;
                long currentContentLength = _urlLoaderHead.getHeader().contentLength;
                // A change is assumed if the server date is later than the cached one, or the
                // sizes differ. A header value of 0 is treated as unknown and skipped. Example:
                // cached length 1000 and server length 1200 means a new version; a server length
                // of 0 means no size comparison.
                if (_cache.isCached(_url) && (
                      (currentLastModifiedDate != 0 && _cache.getCachedFileLastModifiedDate(_url) < currentLastModifiedDate)
                      || (currentContentLength != 0 && _cache.getCachedFileContentLength(_url) != currentContentLength)
                    )) {
                    Log.i(TAG, "A new version of URL [" + _url + "] is available!");
                    _newVersionCallback.onNewVersionAvailable(this, true);
                } else {
                    Log.i(TAG, "Local version of [" + _url + "] is still up-to-date or hasn't been cached!");
                    _newVersionCallback.onNewVersionAvailable(this, false);
                }
                _newVersionCallback = null;

                _urlLoaderHead.dispose();
                _urlLoaderHead = null;
                break;

            // A failed HEAD request counts as "no new version", so the cached copy is used
            // instead.
            case FAILED:
                if (_urlLoaderHead.getLastError() == null) {
                    throw new AssertionError();
                }
                Log.e(TAG, " Head request failed! " + _urlLoaderHead.getLastError().getMessage());
                _isCheckingForNewVersion = false;
                _newVersionCallback.onNewVersionAvailable(this, false);
                _newVersionCallback = null;

                _urlLoaderHead.dispose();
                _urlLoaderHead = null;
                break;
        }
    }


}
