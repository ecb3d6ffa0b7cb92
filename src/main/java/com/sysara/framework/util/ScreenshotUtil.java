package com.sysara.framework.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.View;
import android.view.Window;

import java.io.FileOutputStream;

/**
 * This class contains utility methods related to screenshots
 */
public class ScreenshotUtil
{
	// Private members
	private static Window _window = null;


	/**
	 * Setup method which will allow this utility to grab
	 * screenshot images from the supplied window
	 */
	public static void setupActivity(Window window)
	{
		_window = window;
	}

	/**
	 * Saves a screenshot bitmap as a file for later retrival.
	 * The bitmap will be scaled down so that its longest side
	 * doesn't exceed maxWidthOrHeight.
	 */
	public static boolean saveScreenshotToFile(String filename, int maxWidthOrHeight)
	{
		// setupActivity must be called first. A missing window throws, while every other failure
		// returns false.
		if (_window == null)
		{
			throw new IllegalStateException(
					"Must first call ScreenshotUtil.setupActivity() " +
							"before saveScreenshotToFile() can be used");
		}

		try
		{
			View view = _window.getDecorView().getRootView();
			Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(b);
			view.draw(canvas);

			//resize
			float scale = 1.0f;
			float longestSide = Math.max(view.getWidth(), view.getHeight());

			// Only shrinks the image. A 1080x1920 view with limit 480 gets scale 0.25 and becomes
			// 270x480; smaller views keep scale 1.
			if (longestSide > maxWidthOrHeight)
			{
				scale = maxWidthOrHeight / longestSide;
			}

			float width = (view.getWidth() * scale);
			float height = (view.getHeight() * scale);

			// The int cast truncates, so fractional sizes round down.
			Bitmap resizedBitmap = Bitmap.createScaledBitmap(b, (int) width, (int) height, false);

			try (FileOutputStream fos = new FileOutputStream(filename))
			{
				resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
				fos.flush();
			}

			return true;
		}
		catch (OutOfMemoryError oom)
		{
			// OutOfMemoryError is an Error, not an Exception, so it needs its own catch to return
			// false.
			Log.e("ScreenshotUtil", "Not enough memory to create screenshot bitmaps!");
			oom.printStackTrace();
			return false;
		}
		catch (Exception e)
		{
			Log.e("ScreenshotUtil", "Failed saving screenshot to file!");
			e.printStackTrace();
			return false;
		}
	}
}
