/*
 * Each capture writes a fresh screenshot to a fixed JPEG path named after the player id, then
 * uploads the file's bytes with an HTTP PUT through AsyncUrlLoader. Only one upload runs at a
 * time: a capture while _uploader is set is skipped, and the callback clears _uploader on any
 * final event. _refreshInterval is only logged. The caller decides when capture runs and can use
 * getTimestampLastCapture for that.
 */
package com.syvolio.oxygenapp.player.model.smil.log;

import android.os.AsyncTask;
import android.util.Log;

import com.sysara.framework.remote.AsyncUrlLoader;
import com.sysara.framework.util.CheckUtil;
import com.sysara.framework.util.ScreenshotUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;

/**
 * Captures what the screen shows as a JPEG file under the cache path and PUTs it to the screenshot
 * report URL of the SMIL subscription.
 */
public class ScreenshotReport implements AsyncUrlLoader.CallbackHandler
{
	private static final String TAG = "ScreenshotReport";
	/**
	 * Longest side of the uploaded image in pixels.
	 */
	private static final int MAX_SCREENSHOT_SIZE = 480;

	private String _url;
	private String _screenshotPath;
	private int _refreshInterval;
	private AsyncUrlLoader _uploader = null;
	private long _tsLastCapture = 0;

	public ScreenshotReport(String url, String playerId, String cachePath, int refreshInterval)
	{
		CheckUtil.checkArg(!url.isEmpty());
		CheckUtil.checkArg(!playerId.isEmpty());
		CheckUtil.checkArg(!cachePath.isEmpty());

		_url = url;
		_screenshotPath = new File(cachePath, "screenshot_" + playerId + ".jpg").getPath();
		_refreshInterval = refreshInterval;
	}

	public void capture()
	{
		Log.i(TAG, "Capturing screenshot (every " + _refreshInterval + " s)...");
		// The time is taken before the checks, so a skipped or failed capture still counts as a
		// capture.
		_tsLastCapture = new Date().getTime();

		if (_uploader != null)
		{
			Log.w(TAG, "The previous screenshot is still being sent! Capturing later...");
			return;
		}
		// A false result from saveScreenshotToFile ends this capture with no upload.
		if (!ScreenshotUtil.saveScreenshotToFile(_screenshotPath, MAX_SCREENSHOT_SIZE))
		{
			return;
		}
		try
		{
			HashMap<String, Object> body = new HashMap<>();
			// The bytes are read here, so the request does not depend on the file afterwards.
			body.put("", Files.readAllBytes(new File(_screenshotPath).toPath()));
			_uploader = new AsyncUrlLoader(_url, AsyncUrlLoader.RequestMethod.PUT, this, body);
			_uploader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		catch (Exception e)
		{
			Log.e(TAG, "Failed sending screenshot to reporting URL " + _url + ": " + e.getMessage());
			_uploader = null;
		}
	}

	@Override
	public void onUrlLoaderCallback(AsyncUrlLoader loader, AsyncUrlLoader.LoaderEvent event)
	{
		// Ignores PROGRESS events and callbacks from any loader but the current one, so only the
		// current upload's final event clears _uploader.
		if (loader != _uploader || event == AsyncUrlLoader.LoaderEvent.PROGRESS)
		{
			return;
		}
		if (event == AsyncUrlLoader.LoaderEvent.COMPLETED)
		{
			Log.i(TAG, "Screenshot sent.");
		}
		else
		{
			Log.e(TAG, "Failed sending screenshot! " + loader.getLastError().getMessage());
		}
		_uploader = null;
	}

	public long getTimestampLastCapture()
	{
		return _tsLastCapture;
	}
}
