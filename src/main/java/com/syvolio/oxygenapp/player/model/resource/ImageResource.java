/*
 * A downloadable resource whose type string is "image"; loading, caching and update checks are all
 * inherited from DownloadableResource.
 */
package com.syvolio.oxygenapp.player.model.resource;

import com.syvolio.oxygenapp.player.model.cache.FileCache;

public class ImageResource extends DownloadableResource {

    /*
     * CLASS MEMBERS
     *
     */

    private static final String TAG = "ImageResource";
    public static final String TYPE = "image";

    /*
     * METHODS
     *
     */

    public ImageResource(String url, FileCache cache) {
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
