package com.syvolio.oxygenapp.player.presentation.stage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.syvolio.oxygenapp.player.model.resource.ImageResource;
import com.syvolio.oxygenapp.player.model.smil.player.SmilPlayer;
import com.sysara.framework.util.CheckUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Displays the bitmap counterpart to an {@link ImageResource}.
 * 
 */

public final class ImageResourceView extends ImageView implements SmilResourceView {
    private static final String TAG = ImageResourceView.class.getSimpleName();

    public ExecutorService executor;
    
    public SmilPlayer.PresentationContent content = null;
    public SmilResourceViewEventHandler eventHandler = null;
    
    public Bitmap bitmap = null;


    public ImageResourceView(Context context) {
        super(context);
    }

    
    @Override
    public final void unassign() {
        if (content == null) {
            throw new IllegalStateException("Failed unassign(). No content is currently assigned!");
        }
        
        Log.d(TAG, "Unassigning bitmap");
        setImageBitmap(null);
        
        // The view drops its reference first so it never draws a recycled bitmap.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;
        
        content = null;
        // A load still running on this executor is interrupted. A later assign creates a new
        // executor.
        executor.shutdownNow();
    }


    @Override
    public final void assign(SmilPlayer.PresentationContent req) {
        CheckUtil.checkArg(req != null);
        CheckUtil.checkArg(req.item != null);
        CheckUtil.checkArg(req.resource != null);
        CheckUtil.checkArg(req.resource instanceof ImageResource);
        if (content != null) throw new IllegalStateException("Failed assign(). Content is already assigned!");
        
        // A new executor is needed on each assignment because unassign shuts the previous one
        // down.
        executor = Executors.newSingleThreadExecutor();
        content = req;
        bitmap = null;
        // assign returns before the bitmap is loaded. The outcome is reported later as a resource
        // event, on the main thread.
        final String path = ((ImageResource) req.resource).getCacheFileNativePath();
        executor.execute(() -> {
            AtomicReference<Bitmap> loaded = new AtomicReference<>(BitmapFactory.decodeFile(path));
            new Handler(Looper.getMainLooper()).post(() -> onBitmapLoaded(this, loaded, this));
        });
    }


    @Override
    public SmilPlayer.PresentationContent getContent() {
        if (content == null) {
            throw new IllegalStateException("getContent() must only be invoked after assign() has been called!");
        }
        return content;
    }


    /**
     * A null bitmap reports FAILED_LOADING even when the view was already unassigned. A bitmap
     * that arrives after unassigning is recycled because nothing else holds it.
     */
    public static void onBitmapLoaded(ImageResourceView view, AtomicReference<Bitmap> loadedBitmap, ImageResourceView eventSource) {
        if (loadedBitmap.get() == null) {
            if (view.eventHandler != null) view.eventHandler.onSmilResourceViewEvent(eventSource, ViewEvent.FAILED_LOADING);
            return;
        }

        // Content may have been unassigned while the bitmap was loading
        if (view.content == null) {
            Log.w(TAG, "Looks like content was already unassigned while we were loading the bitmap! Ignoring...");
            loadedBitmap.get().recycle();
            return;
        }
        
        // Keep a reference for correct unassigning
        view.setImageBitmap(loadedBitmap.get());
        view.bitmap = loadedBitmap.get();
        
        if (view.eventHandler != null) view.eventHandler.onSmilResourceViewEvent(eventSource, ViewEvent.COMPLETED_LOADING);
    }
    
    
    @Override
    public void setEventHandler(SmilResourceViewEventHandler handler) {
        this.eventHandler = handler;
    }


    @Override
    public final void dispose() {
        if (content != null) unassign();
        eventHandler = null;
        // If content was assigned, unassign above has already called shutdownNow on this
        // executor.
        if (executor != null) executor.shutdown();
    }
    
}
