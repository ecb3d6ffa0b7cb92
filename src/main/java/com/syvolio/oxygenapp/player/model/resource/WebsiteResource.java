/*
 * Resource for a website URL that needs no download: load marks it successful at once with an
 * empty error, and getType reports "website".
 */
package com.syvolio.oxygenapp.player.model.resource;

import android.util.Log;

public class WebsiteResource extends Resource {
	
	private static final String TAG = "WebsiteResource";

	public static final String TYPE = "website";

	public WebsiteResource(String url) {
		super(url);
	}	

	@Override
	public void load() {
		Log.i(TAG, "WebsiteResource resource created successfully");
		this._loadStatus = LoadStatus.SUCCESSFUL;
		this._loadError = "";
	}
	
	@Override
	public String getType() {
		return TYPE;
	}

}
