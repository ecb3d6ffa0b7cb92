/*
 * Shows a remote or local web page inside a region as one ContentView. assign() stores the
 * request, attaches text-to-speech and LED bridge objects as JavaScript interfaces, loads the page
 * and posts a task for 5 seconds later. ContentWebViewClient calls reportLoadFinished() when the
 * page finishes, which sends event 1 to the RegionView at most once per assignment. unassign()
 * cancels pending tasks, stops loading, switches the LED bridge off and loads a blank page, and
 * release() also shuts down the TTS engine and destroys the WebView. All calls must come from the
 * UI thread, because the WebView and the handler live there.
 */
package app.display;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import app.resource.LocalWebsiteResource;
import app.resource.Resource;
import app.resource.WebsiteResource;
import device.bridge.LedCommand;
import device.bridge.LedController;
import device.bridge.TtsBridge;
import io.Connection;
import smil.player.DisplayRequest;
import util.Preconditions;

// Web content browser view.
//   Must be assigned a request with a website/HTML content to be shown.
//   Gives feedback by calling the given eventHandler object provided via setEventHandler().
public final class WebRegionView extends WebView implements ContentView {

    public static final int defaultIndex = 0;

    public TtsBridge ttsBridge;
    public LedController ledBridge;

    // Shared with assignment request object, so that we have a handle on the current content being shown.
    public DisplayRequest content = null;
    public ContentEventHandler eventHandler = null;
    /**
     * Set false by assign() and set true by the first reportLoadFinished() or by unassign(), so
     * each assignment sends at most one load event.
     */
    public boolean finished = false;
    /**
     * True before the first assign() and after every unassign(); false while content is assigned.
     */
    public boolean unassigned = true;
    public Handler handler = new Handler();  // Must be run in UI thread (to work with WebView).

    // Constructor.
    @SuppressLint("SetJavaScriptEnabled")
    public WebRegionView(Context context) {

        // Base constructor.
        super(context);

        // Register call back methods for hypertext link, as well as JS console output.
        this.setWebViewClient(new ContentWebViewClient() );
        this.setWebChromeClient(new ContentWebChromeClient() );

        // Set WebView properties.
        WebSettings settings = this.getSettings();
        // JavaScript is required for the bridge interfaces added in assign(), and file access
        // allows file: URLs to load. Mixed content is never allowed, so an https page cannot pull
        // in http sub-resources.
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setDomStorageEnabled(true);
        // Lets page media play without a user gesture, because no one interacts with the region.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // Set initial scale to 100%.
        this.setInitialScale(100);
    }

    @Override
    public final void release() {
        // unassign() runs only when content is assigned, since it throws otherwise. The handler is
        // dropped after unassign() has used it.
        if( this.content != null ) { this.unassign(); }
        this.eventHandler = null;
        handler = null;
        TtsBridge tts = this.ttsBridge;
        if (tts != null) {
            tts.tts.shutdown();
            this.ttsBridge = null;
        }
        LedController led = this.ledBridge;
        if (led != null) {
            Connection connection = led.connection;
            if (connection != null) {
                led.send(LedCommand.OFF);
                connection.close();
            }
            led.executor.shutdown();
            this.ledBridge = null;
        }
        // destroy() comes last, after the blank page is loaded; the WebView must not be used after
        // it.
        this.loadUrl("about:blank");
        this.destroy();
    }


    //: View content assignment API

    // Called by the web view client, when page-loading process finished/failed.
    //   Ignored if the view has been unassigned or the content was already reported finished.
    public final void reportLoadFinished() {

        // With no content assigned, nothing is reported. In particular, the about:blank load
        // started by unassign() ends here, because content is already null.
        if( this.content == null ) {
            // Check if content has been unassigned already.
            if( !this.unassigned ) {
                Log.w("m", "reportLoadFinished() was invoked, but it seems the resource view was already unassigned! Ignoring..."); return; }
        }
        else {
            // Check if report load has already been finished (beforehand).
            if( this.finished ) { Log.w("m", "reportLoadFinished() was invoked, but it looks like content is already finished or failed before! (Old callback?) Ignoring..."); return; }
            // finished is set before the event is sent, so later onPageFinished() calls for the
            // same assignment are ignored by the branch above.
            this.finished = true;

            // Report success.
            if (this.eventHandler != null) { ((RegionView) this.eventHandler).onResourceEvent(this, 1); }
        }
    }

    @Override
    public final void unassign() {

        // Validate object & actions.
        if( this.content == null ) { throw new IllegalStateException("Failed unassign(). No content is currently assigned!"); }
        // finished is set first, so a load callback that arrives during teardown reports nothing.
        this.finished = true;

        // Clear thread.
        this.handler.removeCallbacksAndMessages(null);

        this.stopLoading();

        // Clear view.
        this.content = null;
        this.unassigned = true;

        // Switch off and disconnect the LED bridge.
        LedController led = this.ledBridge;
        // unassign() needs ledBridge to be non-null, which assign() ensures. The bridge is dropped
        // here, so the next assign() creates a new LedController, while ttsBridge is kept and
        // reused.
        Connection connection = led.connection;
        if (connection != null) {
            led.send(LedCommand.OFF);
            connection.close();
        }
        led.executor.shutdown();
        this.ledBridge = null;

        // Unload current page.
        this.loadUrl("about:blank");
    }
    @Override
    public final void assign(DisplayRequest request) {

        // Validate input.
        Preconditions.check(request != null);
        Preconditions.check(request.item != null);
        Preconditions.check(request.resource != null);
        Resource resource = request.resource;
        Preconditions.check(resource instanceof WebsiteResource || resource instanceof LocalWebsiteResource);

        if( this.content != null ) { throw new IllegalStateException("Failed assign(). Content is already assigned!"); }

        // Save info.
        this.content = request;
        this.finished = false;
        this.unassigned = false;

        // The TTS bridge is created once per view and reused across assignments; the LED bridge is
        // created again after each unassign().
        if (this.ttsBridge == null) {
            this.ttsBridge = new TtsBridge(this.getContext(), this);
        }
        if (this.ledBridge == null) {
            this.ledBridge = new LedController();
        }

        // Add JS Interface
        this.addJavascriptInterface(this.ttsBridge, "TextToSpeechInterface");
        this.addJavascriptInterface(this.ledBridge, "IiyamaLedFrameInterface");

        // Initiate website load.
        if( request.resource instanceof LocalWebsiteResource ) { this.loadUrl( ((LocalWebsiteResource)request.resource).localUrl ); }
        else { this.loadUrl(request.resource.url); }

        // Schedule a delayed task for this view after 5 seconds.
        this.handler.postDelayed(new androidx.activity.d_2(14, this), 5000);
    }


    //: View content accessors by RegionView class.

    // Returns assigned content.
    //   Only allowed to be called externally if view is assigned.
    //   Object must still be treated as read-only (i.e. not being interacted with).
    @Override
    public DisplayRequest getContent() {
        // Throws rather than return null, so callers must check assignment first.
        if( this.content == null ) {
            throw new IllegalStateException("getContent() must only be invoked after assign() has been called!"); }
        return this.content;
    }

    // Assigns new event handler to be called on content events.
    @Override
    public void setEventHandler(ContentEventHandler handler) { this.eventHandler = handler; }
}
