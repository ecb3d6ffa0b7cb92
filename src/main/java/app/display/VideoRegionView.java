/*
 * Plays a video file inside a region as one ContentView and reports progress to its RegionView
 * through onResourceEvent(). assign() stores the request, registers this view as MediaPlayer
 * listener and sets the video URI; onPrepared() applies the request volume and starts playback.
 * When rendering starts, onInfo() hands a VideoStartTask to a single-thread executor created per
 * assignment, and that task reports event 1 on the main thread, while completion reports 3 and
 * errors report 2. Each assign() must be followed by unassign() before the next one, which
 * detaches listeners, releases the MediaPlayer and shuts the executor.
 */
package app.display;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import app.resource.VideoResource;
import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import smil.player.DisplayRequest;
import util.Preconditions;
import video.BufferingUpdateListener;
import video.CompletionListener;
import video.ErrorListener;
import video.InfoListener;
import video.PreparedListener;
import video.SizeChangedListener;
import video.SurfaceListener;
import video.VideoSurfaceView;

// Video player view.
//   Must be assigned a request with a video asset.
//   Gives feedback by calling the given eventHandler object provided via setEventHandler().
public final class VideoRegionView
        extends VideoSurfaceView
        implements ContentView, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener  {

    // Shared with assignment request object, so that we have a handle on the current content being shown.
    public DisplayRequest content;

    // If assigned with content, content handler to be called on content events.
    public ContentEventHandler eventHandler;

    /**
     * Created anew by every assign() and shut down by unassign(); it runs the start-confirmation
     * wait of VideoStartTask so that polling stays off the UI thread.
     */
    public ExecutorService executor;

    public VideoRegionView(Context context) {
        super(context, null, 0);
        this.videoWidth = 0;
        this.videoHeight = 0;
        this.surface = null;
        this.mediaPlayer = null;
        // Starts true, so unassign() abandons audio focus whenever it releases a MediaPlayer.
        this.hasAudioFocus = true;
        this.sizeChangedListener = new SizeChangedListener(this);
        this.preparedListener = new PreparedListener(this);
        this.completionListener = new CompletionListener(this);
        this.infoListener = new InfoListener(this);
        this.errorListener = new ErrorListener(this);
        this.bufferingUpdateListener = new BufferingUpdateListener(this);
        SurfaceListener surfaceListener = new SurfaceListener(this);
        this.surfaceWidth = 0;
        this.surfaceHeight = 0;
        setSurfaceTextureListener(surfaceListener);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        this.videoWidth = 0;
        this.videoHeight = 0;
        this.content = null;
        this.eventHandler = null;
    }

    @Override
    public final void release() {
        // unassign() runs only when content is assigned, since it throws otherwise. Shutting the
        // executor again afterwards has no further effect if unassign() already did so.
        if( this.content != null ) { this.unassign(); }
        this.eventHandler = null;

        if(this.executor != null) {
            this.executor.shutdown();
        }
    }

    @Override
    public final void unassign() {

        if( this.content == null ) { throw new IllegalStateException("Failed unassign(). No content is currently assigned!"); }

        // Listeners are detached first, so callbacks from the player being stopped no longer reach
        // this view or its region.
        setOnPreparedListener(null);
        setOnInfoListener(null);
        setOnErrorListener(null);
        setOnCompletionListener(null);

        // The MediaPlayer is stopped and released only if one exists, and the stored video size is
        // then reset to 0 x 0.
        if (this.mediaPlayer != null) {
            this.mediaPlayer.stop();
            this.mediaPlayer.release();
            this.mediaPlayer = null;

            this.videoWidth = 0;
            this.videoHeight = 0;

            if (this.hasAudioFocus) {
                AudioManager am = (AudioManager) this.getContext().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                am.abandonAudioFocus(null);
            }
        }

        this.content = null;

        this.executor.shutdown();
    }

    @Override
    public final void assign(DisplayRequest request) {

        // Validate input.
        Preconditions.check(request != null);
        Preconditions.check(request.item != null);
        Preconditions.check(request.resource != null);
        Preconditions.check(request.resource instanceof VideoResource);

        // Validate object.
        if( this.content != null ) { throw new IllegalStateException("Failed assign(). Content is already assigned!"); }

        // A fresh executor is needed for each assignment, because unassign() shut down the
        // previous one and a shut-down executor rejects new tasks.
        this.executor = Executors.newSingleThreadExecutor();

        // Save info.
        this.content = request;

        // Set listeners
        this.setOnPreparedListener(this);
        this.setOnInfoListener(this);
        this.setOnErrorListener(this);
        this.setOnCompletionListener(this);

        // Apply settings to view.
        this.setVideoURI(Uri.parse((((VideoResource) content.resource).getFileUri())));

        // starting video is handled by the onPrepared listener
    }

    @Override
    public DisplayRequest getContent() {
        if( this.content == null ) { throw new IllegalStateException("getContent() must only be invoked after assign() has been called!"); }
        return this.content;
    }
    @Override
    public void setEventHandler(ContentEventHandler handler) { this.eventHandler = handler; }

    // Video callback methods
    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        String video = new File(this.videoUri.toString()).getName();
        Log.d("j", "onCompletion() invoked. " + video);
        if (this.eventHandler != null) {
            ((RegionView)this.eventHandler).onResourceEvent(this, 3);
        }
    }
    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.e("j", "Failed loading video!");
        if (this.eventHandler != null) {
            ((RegionView)this.eventHandler).onResourceEvent(this, 2);
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion() and the region receives only event 2.
        return true;
    }
    @Override
    public final boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        String video = new File(this.videoUri.toString()).getName();
        Log.d("j", "onInfo() invoked. " + video + " State: " + Integer.toString(what));
        switch(what) {
            // Rendering start does not report success directly; VideoStartTask first waits on the
            // executor thread for the playback position to advance.
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                if (this.content != null) {
                    this.executor.execute(new VideoStartTask(this, this, 0));
                    return true;
                }
                // Without assigned content this is reported as event 2 and false is returned, as
                // it is for every other info code.
                Log.e("j", "onInfo() invoked for video resource, even though no content is assigned! Ignoring...");
                if (this.eventHandler != null) {
                    ((RegionView)this.eventHandler).onResourceEvent(this, 2);
                    break;
                }
        }
        return false;
    }
    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        String video = new File(this.videoUri.toString()).getName();
        Log.d("j", "onPrepared() invoked." + video);

        if (this.content == null) {
            Log.e("j", "onPrepared() invoked for video resource, even though no content is assigned! Ignoring...");
            if (this.eventHandler != null) {
                ((RegionView)this.eventHandler).onResourceEvent(this, 2);
            }
            return;
        }

        // The volume comes from the request that assign() saved, so it is applied only while
        // content is assigned.
        setVolume(this.content.volume);
        start();
    }
}
