/*
 * Plays one audio resource per assignment through a single MediaPlayer that lives as long as the
 * view. assign installs the listeners, sets the cached file as data source and starts asynchronous
 * preparation. onPrepared applies the content's volume, starts playback and reports
 * COMPLETED_LOADING, while completion and errors reach the event handler as COMPLETED_PLAYBACK and
 * FAILED_LOADING. unassign detaches the listeners and resets the player so the next assign can set
 * a new source, and dispose releases it for good.
 */
package com.syvolio.oxygenapp.player.presentation.stage;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.widget.FrameLayout;

import com.syvolio.oxygenapp.player.model.resource.AudioResource;
import com.syvolio.oxygenapp.player.model.resource.DownloadableResource;
import com.syvolio.oxygenapp.player.model.smil.player.SmilPlayer;
import com.sysara.framework.util.CheckUtil;

/**
 * Plays the audio referenced by a {@code SmilPlayer.PresentationContent}. The volume is configured per playback
 * based on a logarithmic attenuation.
 *
 */

public final class AudioResourceView extends FrameLayout implements SmilResourceView, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {  
  private static final String TAG = AudioResourceView.class.getSimpleName();

  /**
   * A non-null content marks the view as assigned. assign requires it to be null, and unassign
   * and getContent require it to be set.
   */
  public SmilPlayer.PresentationContent content = null;
  public SmilResourceViewEventHandler eventHandler = null;

  /**
   * Created once in the constructor and null after dispose, so no method may run after dispose.
   */
  public MediaPlayer player;

  public AudioResourceView(Context context) {
    super(context);
    player = new MediaPlayer();
  }
  
  
  @Override
  public void assign(SmilPlayer.PresentationContent req) {
    CheckUtil.checkArg(req != null);
    CheckUtil.checkArg(req.item != null);
    CheckUtil.checkArg(req.resource != null);
    CheckUtil.checkArg(req.resource instanceof AudioResource);
    if (content != null) {
      throw new IllegalStateException("Failed assign(). Content is already assigned!");
    }
    
    content = req;

    // Listeners are set on each assign because unassign removes them.
    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    // If setting the source fails, prepareAsync is never called. The failure is reported as an
    // error once assign() has returned, unless the view has moved on to other content by then.
    try {
      player.setDataSource(((DownloadableResource)content.resource).getCacheFileNativePath());
    } catch (Exception e) {
      Log.e(TAG, "Failed to assign audio resource! Should typically not happen(): Exception=" + e.getMessage());
      final SmilPlayer.PresentationContent failed = content;
      post(() -> { if (content == failed) onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0); });
      return;
    }
    // Returns at once; onPrepared or onError follows later.
    player.prepareAsync();
  }


  /*
   * Maps the value onto a logarithmic volume scale between 0 and 1.
   */
  private void setVolume(int volumePercent) {
    final float min = 0.0f;
    final float max = 1.0f;
    // Expects 0 to 100, with 100 loudest. 100 gives vol 0 and volume 1.0; 90 gives ln 10 / ln 100
    // = 0.5 and volume 0.5; 50 gives about 0.849 and volume about 0.151; 0 gives volume 0.0. Above
    // 100, vol is not positive and the volume is 1.0.
    int vol = 100 - volumePercent;

    double out = (vol > 0) ? Math.log(vol) : 0.0;
    out /= Math.log(100.0);
    float volume = (float) (min + (max - min) * (1.0 - out));

    player.setVolume(volume, volume);
  }

 
  @Override
  public final void onCompletion(MediaPlayer mp) {
    Log.i(TAG, "Playback completed!");
    if (eventHandler != null) {
      eventHandler.onSmilResourceViewEvent(this, ViewEvent.COMPLETED_PLAYBACK);
    }
  }

  
  @Override
  public final boolean onError(MediaPlayer mp, int what, int extra) {
    Log.e(TAG, "Failed loading audio!");
    if (eventHandler != null) {
      eventHandler.onSmilResourceViewEvent(this, ViewEvent.FAILED_LOADING);
    }
    // Returning true marks the error as handled, so MediaPlayer does not also call onCompletion.
    return true;
  }

  
  @Override
  public final void onPrepared(MediaPlayer mp) {
    Log.i(TAG, "Listener invoked. Loading audio completed!");
    if (content == null) {
      Log.e(TAG, "onPrepared() invoked for audio resource, even though no content is assigned! Ignoring...");
      if (eventHandler != null) {
        eventHandler.onSmilResourceViewEvent(this, ViewEvent.FAILED_LOADING);
      }
      return;
    }
    
    setVolume(content.volume);
    player.start();
    if (eventHandler != null) {
      eventHandler.onSmilResourceViewEvent(this, ViewEvent.COMPLETED_LOADING);
    }
  }

  
  @Override
  public final void unassign() {
    if (content == null) {
      throw new IllegalStateException("Failed unassign(). No content is currently assigned!");
    }
    // Listeners are removed before reset so the old source triggers no further events; reset
    // returns the player to its idle state for the next setDataSource.
    player.setOnPreparedListener(null);
    player.setOnCompletionListener(null);
    player.setOnErrorListener(null);
    player.reset();
    content = null;
  }


  @Override
  public SmilPlayer.PresentationContent getContent() {
    if (content == null) {
      throw new IllegalStateException("getContent() must only be invoked after assign() has been called!");
    }
    return content;
  }


  @Override
  public void setEventHandler(SmilResourceViewEventHandler handler) {
    this.eventHandler = handler;
  }
  
  
  @Override
  public final void dispose() {
    // unassign throws when nothing is assigned, hence the check.
    if (content != null) unassign();
    eventHandler = null;
    player.release();
    player = null;
  }
}
