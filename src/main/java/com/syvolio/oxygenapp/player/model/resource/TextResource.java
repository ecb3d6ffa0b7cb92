/*
 * Downloads a plain text file through DownloadableResource and, once the cached bytes are
 * available, decodes them into the string that getText returns. Each load ends in either
 * setLoadingSuccessful or setLoadingFailed. getText may be called only after a successful load.
 */
package com.syvolio.oxygenapp.player.model.resource;

import android.util.Log;

import com.syvolio.oxygenapp.player.model.cache.FileCache;

/**
 * Text resource class. Plain text files is downloaded and the text 
 * data loaded. Text can then be retrieved by calling getText().
 */
public class TextResource extends DownloadableResource {

	private static final String TAG = "TextResource";

	public static final String TYPE = "text";

	protected String _text = "";
	
	public TextResource(String url, FileCache cache) {
		super(url, cache);
	}

	@Override
	public void dispose() {
		_text = "";
		super.dispose();
	}

	// -----------------------------------------------------------------
	// Protected methods
	// -----------------------------------------------------------------

	@Override
	protected void onResourceDataAvailable() {
		// Data may arrive only while a load is in progress; any other call breaks that invariant.
		if (!_loadingInProgress) {
			throw new AssertionError();
		}
		try {
			byte[] data = this._cache.getCachedFileContents(_url);
			if (data == null) {
				throw new RuntimeException("Couldn't load cache file for URL " + this._url);
			}
			// Decodes the bytes with the platform's default charset.
			this._text = new String(data);
			if (this._text == null) {
				throw new RuntimeException("String object could not be created for text object, URL " + this._url);
			}
		} catch (Exception e) {
			// Any read or decode error marks the load as failed, with the message and URL, and
			// returns so that success is never reported.
			setLoadingFailed("Failed parsing text file! " + e.getMessage() + ". URL=" + this._url);
			return;
		}
		Log.i(TAG, "Parsing text file successful: " + this._url);
		setLoadingSuccessful();
	}

	// -----------------------------------------------------------------
	// Public methods
	// -----------------------------------------------------------------
	
	@Override
	public String getType() {
		return TYPE;
	}

	public String getText() {
		if (_loadStatus != LoadStatus.SUCCESSFUL)
			throw new IllegalStateException("Text file isn't loaded yet!");
		return _text;
	}

}
