/*
 * A downloadable resource whose type string is "audio"; loading, caching and update checks are all
 * inherited from DownloadableResource.
 */
package com.syvolio.oxygenapp.player.model.resource;

import com.syvolio.oxygenapp.player.model.cache.FileCache;

public class AudioResource extends DownloadableResource {

    /*
     * CLASS MEMBERS
     *
     */

    private static final String TAG = "AudioResource";
    public static final String TYPE = "audio";

    /*
     * METHODS
     *
     */

    public AudioResource(String url, FileCache cache) {
        // The superclass constructors reject an empty URL and a null cache through their argument
        // checks.
        super(url, cache);
    }

    //
    // Getter
    //

    public String getType() {
        return TYPE;
    }
}
