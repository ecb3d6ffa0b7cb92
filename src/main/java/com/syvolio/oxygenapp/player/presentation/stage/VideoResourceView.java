/*
 * Plays a cached video file as one SMIL presentation item and reports loading, playback completion
 * and errors to a single event handler. assign() checks the content, creates a one-thread
 * executor, registers this view as the MediaPlayer listener and sets the video URI. onPrepared()
 * starts playback at the content's volume, and onInfo() waits in the background on the first
 * rendered frame before posting COMPLETED_LOADING to the main thread. unassign() detaches the
 * listeners, stops playback and shuts the executor down. assign() and unassign() must alternate,
 * since each throws when called out of turn, while dispose() works in either state.
 */
package com.syvolio.oxygenapp.player.presentation.stage;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.syvolio.oxygenapp.player.model.resource.VideoResource;
import com.syvolio.oxygenapp.player.model.smil.player.SmilPlayer;
import com.sysara.framework.util.CheckUtil;
import com.sysara.framework.view.TextureVideoView;

import java.io.File;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VideoResourceView
        extends TextureVideoView
        implements SmilResourceView, MediaPlayer.OnPreparedListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String TAG = VideoResourceView.class.getSimpleName();

    /**
     * May be null; every report checks it first, so events are simply dropped when no handler is
     * set.
     */
    private SmilResourceViewEventHandler _eventHandler = null;
    /**
     * Non-null exactly while content is assigned; assign(), unassign(), getContent() and the
     * callbacks all branch on it.
     */
    private SmilPlayer.PresentationContent _content = null;

    /**
     * Recreated on every assign() and shut down on unassign() or dispose(); it runs the wait
     * started in onInfo().
     */
    private ExecutorService _executor;

    public VideoResourceView(Context context) {
        super(context);
    }

    @Override
    public void dispose() {
        // unassign() throws when nothing is assigned, so it is only called when content is
        // present.
        if (_content != null) {
            unassign();
        }

        _eventHandler = null;
        if (_executor != null) {
            // Null only if assign() was never called; shutting down an executor that unassign()
            // already shut down has no further effect.
            _executor.shutdown();
        }
    }

    @Override
    public void setEventHandler(SmilResourceViewEventHandler eventHandler) {
        _eventHandler = eventHandler;
    }

    @Override
    public void assign(SmilPlayer.PresentationContent content) {
        // All checks run before any state changes, so a rejected call leaves the view unassigned.
        CheckUtil.checkArg(content != null);
        CheckUtil.checkArg(content.item != null);
        CheckUtil.checkArg(content.resource != null);
        CheckUtil.checkArg(content.resource instanceof VideoResource);

        if (_content != null) {
            throw new IllegalStateException("Failed assign(). Content is already assigned!");
        }

        // A fresh executor is needed because unassign() shut the previous one down, and a
        // shut-down executor rejects new tasks.
        _executor = Executors.newSingleThreadExecutor();
        _content = content;

        // Listeners are registered before the URI is set, so the prepare callbacks for this
        // content reach this view.
        setOnPreparedListener(this);
        setOnInfoListener(this);
        setOnErrorListener(this);
        setOnCompletionListener(this);
        setVideoURI(Uri.parse(((VideoResource) content.resource).getCacheFileUrl()));
    }

    @Override
    public void unassign() {
        if (_content == null) {
            throw new IllegalStateException("Failed unassign(). No content is currently assigned!");
        }

        // Removing the listeners first means the stopped player no longer calls back into this
        // view.
        setOnPreparedListener(null);
        setOnInfoListener(null);
        setOnErrorListener(null);
        setOnCompletionListener(null);
        stopPlayback();
        _content = null;

        // shutdown() lets an already queued wait task finish; its posted report is then dropped by
        // the content check in onInfo().
        _executor.shutdown();
    }

    @Override
    public SmilPlayer.PresentationContent getContent() {
        if (_content == null) {
            throw new IllegalStateException("getContent() must only be invoked after assign() has been called!");
        }
        return _content;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        Log.d(TAG, "onPrepared() invoked." + (new File(mUri.toString())).getName());

        // A prepare with no content still reports FAILED_LOADING, so the handler is not left
        // waiting.
        if (_content == null) {
            Log.e(TAG, "onPrepared() invoked for video resource, even though no content is assigned! Ignoring...");
            if (_eventHandler != null) {
                _eventHandler.onSmilResourceViewEvent(this, SmilResourceView.ViewEvent.FAILED_LOADING);
            }
            return;
        }

        // The content's volume is applied before start(), so playback begins at that level.
        setVolume(_content.volume);
        start();

        // Loading is reported as finished from onInfo() once rendering starts, not here.
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Log.d(TAG, "onInfo() invoked. " + (new File(mUri.toString())).getName() + " State: " + Integer.toString(what));

        // Only the first rendered frame is acted on; other info codes return false, meaning not
        // handled.
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            if (_content == null) {
                Log.e(TAG, "onInfo() invoked for video resource, even though no content is assigned! Ignoring...");

                if (_eventHandler != null) {
                    _eventHandler.onSmilResourceViewEvent(this, SmilResourceView.ViewEvent.FAILED_LOADING);
                }

                return false;
            }

            // Busy-wait in the background until playback has actually advanced a little
            // (or a timeout passes) before reporting COMPLETED_LOADING.
            SmilPlayer.PresentationContent content = _content;
            // The lambda captures the content assigned at this moment, so its later report can be
            // matched against whatever is assigned then.
            _executor.execute(() -> {
                int maxTimeIntoVideoMs = 20; // In milliseconds. This is relative time
                int maxSleepTimeMs = 200;

                // The loop exits once the position reaches 20 ms or 200 ms have passed; for
                // example, if the position reaches 20 ms after 80 ms the wait is about 80 ms, and
                // if it stays at 0 the wait ends at 200 ms.
                long startTime = new Date().getTime();
                // If the time passed since the method was called is bigger than maxSleepTimeMs we should move on
                while (getCurrentPosition() < maxTimeIntoVideoMs && ((new Date()).getTime() - startTime < maxSleepTimeMs)){}

                long duration = new Date().getTime() - startTime;

                Log.d(TAG, "Time waited until video start = " + duration);

                // Report on the main thread, for the content that is still assigned
                Handler handler = new Handler(Looper.getMainLooper());
                // The report is posted to the main looper and sent only if the same content is
                // still assigned, so an unassign or reassign during the wait drops it.
                handler.post(() -> {
                    if (_eventHandler != null && _content == content)
                        _eventHandler.onSmilResourceViewEvent(this, SmilResourceView.ViewEvent.COMPLETED_LOADING);
                });
            });

            return true;
        }

        return false;
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.e(TAG, "Failed loading video!");

        // Returning true marks the error handled, so MediaPlayer does not go on to call the
        // completion listener.
        if (_eventHandler != null) {
            _eventHandler.onSmilResourceViewEvent(this, SmilResourceView.ViewEvent.FAILED_LOADING);
        }

        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Log.d(TAG, "onCompletion() invoked. " + (new File(mUri.toString())).getName());

        // Forwarded without checking content, because unassign() removes this listener before
        // content is cleared.
        if (_eventHandler != null) {
            _eventHandler.onSmilResourceViewEvent(this, SmilResourceView.ViewEvent.COMPLETED_PLAYBACK);
        }
    }
}
