package app.display;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import app.resource.ImageResource;
import m0.d2_2;
import smil.player.DisplayRequest;
import stage.BaseImageView;

/**
 * Displays the bitmap counterpart to a {@code app.resource.ImageResource}.
 * 
 */

public final class ImageResourceView extends BaseImageView implements ContentView {
    public ExecutorService executor;
    
    public DisplayRequest content = null;
    public ContentEventHandler eventHandler = null;
    
    public Bitmap bitmap = null;


    public ImageResourceView(Context context) {
        super(context);
    }

    
    @Override
    public final void unassign2() {
        if (content == null) {
            throw new IllegalStateException("Failed unassign(). No content is currently assigned!");
        }
        
        Log.d("b", "Unassigning bitmap");
        setImageBitmap(null);
        
        // The view drops its reference first so it never draws a recycled bitmap.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;
        
        content = null;
        // A load still running on this executor is interrupted. A later assign2 creates a new
        // executor.
        executor.shutdownNow();
    }


    @Override
    public final void assign2(DisplayRequest req) {
        d2_2.j(req != null);
        d2_2.j(req.item != null);
        d2_2.j(req.resource != null);
        d2_2.j(req.resource instanceof ImageResource);
        if (content != null) throw new IllegalStateException("Failed assign(). Content is already assigned!");
        
        // A new executor is needed on each assignment because unassign2 shuts the previous one
        // down.
        executor = Executors.newSingleThreadExecutor();
        content = req;
        bitmap = null;
        // assign2 returns before the bitmap is loaded. The outcome is reported later as a resource
        // event.
        executor.execute(new androidx.emoji2.text.m_2(this, req, this, 2));
    }


    @Override
    public DisplayRequest getContent() {
        if (content == null) {
            throw new IllegalStateException("getContent() must only be invoked after assign() has been called!");
        }
        return content;
    }


    /**
     * A null bitmap reports FAILED_LOADING (2) even when the view was already unassigned. A bitmap
     * that arrives after unassigning is recycled because nothing else holds it.
     */
    public static void onBitmapLoaded(ImageResourceView self, AtomicReference<Bitmap> _bitmap, ImageResourceView _this) {
        if (_bitmap.get() == null) {
            // FAILED_LOADING
            if (self.eventHandler != null) ((RegionView) self.eventHandler).onResourceEvent(_this, 2);
            return;
        }

        // Content may have been unassigned while the bitmap was loading
        if (self.content == null) {
            Log.w("b", "Looks like content was already unassigned while we were loading the bitmap! Ignoring...");
            _bitmap.get().recycle();
            return;
        }
        
        // Keep a reference for correct unassigning
        self.setImageBitmap(_bitmap.get());
        self.bitmap = _bitmap.get();
        
        // COMPLETED_LOADING
        if (self.eventHandler != null) ((RegionView) self.eventHandler).onResourceEvent(_this, 1);
    }
    
    
    @Override
    public void setEventHandler(ContentEventHandler handler) {
        this.eventHandler = handler;
    }


    @Override
    public final void release() {
        if (content != null) unassign2();
        eventHandler = null;
        // If content was assigned, unassign2 above has already called shutdownNow on this
        // executor.
        if (executor != null) executor.shutdown();
    }
    
}
