/*
 * Base state for a URL-identified loadable item: the URL, a three-state load status and the last
 * error text. Subclasses implement load() and getType() and update status and error as loading
 * proceeds, while dispose() resets both and clears the URL.
 */
package com.syvolio.oxygenapp.player.model.resource;

import android.util.Log;

import com.sysara.framework.util.CheckUtil;

public abstract class Resource {

    /*
     * CLASS MEMBERS
     *
     */

    private static final String TAG = "Resource";
    protected String _url;
    /**
     * DownloadableResource sets this to SUCCESSFUL or FAILED, and back to NOT_LOADED before a
     * fresh load.
     */
    protected LoadStatus _loadStatus = LoadStatus.NOT_LOADED;
    protected String _loadError = "";


    /*
     * ENUMS
     *
     */

    public enum LoadStatus {
        NOT_LOADED,
        SUCCESSFUL,
        FAILED
    }


    /*
     * METHODS
     *
     */

    public Resource(String url) {
        CheckUtil.checkArg(!url.isEmpty());

        _url = url;
        Log.i(TAG, String.format("Creating resource [%s] ...", url));
    }

    public void dispose() {
        // Dispose object (free resources/memory) and reset object to initial state so it can be reused
        Log.i(TAG, String.format("Disposing resource [%s] ...", _url));
        _loadStatus = LoadStatus.NOT_LOADED;
        _loadError = "";
        // After dispose(), getUrl() returns null.
        _url = null;
    }



    public abstract void load();

    public abstract String getType();

    //
    // Getter
    //

    public String getUrl() {
        return _url;
    }
    public LoadStatus getLoadStatus() {
        return _loadStatus;
    }
    public String getLoadError() {
        return _loadError;
    }

}
