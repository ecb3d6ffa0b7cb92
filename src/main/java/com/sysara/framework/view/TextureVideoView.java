/*
 * Plays a video by pairing a MediaPlayer with this TextureView's surface, which may appear before
 * or after the player exists. setVideoURI releases any earlier player and prepares a new one
 * asynchronously. Whichever of openVideo and onSurfaceTextureAvailable runs second hands the
 * Surface to the player. The listener fields are read each time the player calls back, so a
 * listener set after opening still takes effect. start, setVolume and getCurrentPosition do
 * nothing, or return 0, while no player is held.
 */
package com.sysara.framework.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

/**
 * Plays a video through a MediaPlayer into a TextureView, so that the video can be faded and
 * layered like any other view. The player is opened as soon as a URI is set; its frames go to the
 * view's surface once that is available.
 */
public class TextureVideoView extends TextureView implements TextureView.SurfaceTextureListener
{
	private static final String TAG = "TextureVideoView";

	protected Uri mUri = null;
	private MediaPlayer mMediaPlayer = null;
	/**
	 * Non-null only between onSurfaceTextureAvailable and onSurfaceTextureDestroyed.
	 */
	private Surface mSurface = null;

	private MediaPlayer.OnPreparedListener mOnPreparedListener = null;
	private MediaPlayer.OnInfoListener mOnInfoListener = null;
	private MediaPlayer.OnErrorListener mOnErrorListener = null;
	private MediaPlayer.OnCompletionListener mOnCompletionListener = null;

	public TextureVideoView(Context context)
	{
		super(context);
		// The view listens to its own texture, so mSurface follows the texture's life.
		setSurfaceTextureListener(this);
	}

	public void setVideoURI(Uri uri)
	{
		mUri = uri;
		openVideo();
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener)
	{
		mOnPreparedListener = listener;
	}

	public void setOnInfoListener(MediaPlayer.OnInfoListener listener)
	{
		mOnInfoListener = listener;
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener listener)
	{
		mOnErrorListener = listener;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener)
	{
		mOnCompletionListener = listener;
	}

	public void start()
	{
		if (mMediaPlayer != null)
		{
			mMediaPlayer.start();
		}
	}

	/**
	 * Stops the video and releases its player.
	 */
	public void stopPlayback()
	{
		if (mMediaPlayer != null)
		{
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	/**
	 * Position in milliseconds, 0 while no video is open.
	 */
	public int getCurrentPosition()
	{
		MediaPlayer player = mMediaPlayer;
		return player != null ? player.getCurrentPosition() : 0;
	}

	/**
	 * Volume in percent, 0 to 100.
	 */
	public void setVolume(int volume)
	{
		if (mMediaPlayer != null)
		{
			// Maps percent to MediaPlayer's 0.0 to 1.0 gain for both channels; for example, 40
			// becomes 0.4f.
			mMediaPlayer.setVolume(volume / 100.0f, volume / 100.0f);
		}
	}

	private void openVideo()
	{
		// Releasing first means only one player is held at a time.
		stopPlayback();
		MediaPlayer player = new MediaPlayer();
		mMediaPlayer = player;
		player.setOnPreparedListener(mp -> {
			if (mOnPreparedListener != null) mOnPreparedListener.onPrepared(mp);
		});
		player.setOnInfoListener((mp, what, extra) -> mOnInfoListener != null && mOnInfoListener.onInfo(mp, what, extra));
		player.setOnErrorListener((mp, what, extra) -> mOnErrorListener != null && mOnErrorListener.onError(mp, what, extra));
		player.setOnCompletionListener(mp -> {
			if (mOnCompletionListener != null) mOnCompletionListener.onCompletion(mp);
		});
		try
		{
			player.setDataSource(getContext(), mUri);
			if (mSurface != null)
			{
				player.setSurface(mSurface);
			}
			// prepareAsync returns at once, and mOnPreparedListener hears when the player is
			// ready; start before that has no prepared player to run.
			player.prepareAsync();
		}
		catch (Exception e)
		{
			Log.w(TAG, "Unable to open video " + mUri + ": " + e.getMessage());
			if (mOnErrorListener != null)
			{
				// A failure to open reaches the error listener as MEDIA_ERROR_UNKNOWN with extra
				// 0, the same way a playback error would.
				mOnErrorListener.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			}
		}
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height)
	{
		mSurface = new Surface(surfaceTexture);
		if (mMediaPlayer != null)
		{
			mMediaPlayer.setSurface(mSurface);
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height)
	{
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture)
	{
		if (mMediaPlayer != null)
		{
			// The player is detached before the Surface is released, so it holds no released
			// surface.
			mMediaPlayer.setSurface(null);
		}
		mSurface.release();
		mSurface = null;
		// Returning true lets TextureView release the SurfaceTexture itself.
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture)
	{
	}
}
