/*
 * Downloadable resource for video files; it adds nothing to DownloadableResource's download and
 * caching except reporting the type "video" from getType.
 */
package com.syvolio.oxygenapp.player.model.resource;

import com.syvolio.oxygenapp.player.model.cache.FileCache;

public class VideoResource extends DownloadableResource {

	private static final String TAG = "VideoResource";

	public static final String TYPE = "video";

	public VideoResource(String url, FileCache cache) {
		super (url, cache);
	}

	// -----------------------------------------------------------------
	// Public methods
	// -----------------------------------------------------------------
	
	@Override
	public String getType() {
		return TYPE;
	}

}
