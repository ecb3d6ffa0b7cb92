/*
 * Shows a remote or local web page as one SMIL presentation item in a WebView and reports
 * COMPLETED_LOADING at most once per assignment. The constructor installs the client callbacks and
 * settings once for all later assignments. assign() exposes two Java objects to page scripts,
 * loads the page's URL and schedules a five-second fallback. Whichever comes first,
 * onPageFinished() or the timeout, calls reportLoadFinished(), whose _loadingFinished flag turns
 * later calls into no-ops. unassign() cancels the timeout, stops loading and blanks the page,
 * while dispose() also releases the interface objects and destroys the WebView, after which it
 * must not be used again.
 */
package com.syvolio.oxygenapp.player.presentation.stage;

import android.content.Context;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvolio.oxygenapp.player.model.resource.LocalWebsiteResource;
import com.syvolio.oxygenapp.player.model.resource.WebsiteResource;
import com.syvolio.oxygenapp.player.model.smil.player.SmilPlayer;
import com.sysara.framework.util.CheckUtil;
import com.sysara.framework.util.IiyamaLedFrameInterface;
import com.sysara.framework.util.TextToSpeechInterface;

public class WebsiteResourceView
        extends WebView
        implements SmilResourceView {
    private static final String TAG = WebsiteResourceView.class.getSimpleName();
    /**
     * Multiplied by 1000 when posted, giving a 5000 ms timeout.
     */
    private static final int MAX_LOAD_TIME_BEFORE_DISPLAY = 5; // in seconds

    private SmilResourceViewEventHandler _eventHandler = null;
    private SmilPlayer.PresentationContent _content = null;
    /**
     * Reset by assign() and set by the first report or by unassign(); this makes COMPLETED_LOADING
     * or FAILED_LOADING go out at most once per assignment.
     */
    private boolean _loadingFinished = false;
    /**
     * Set together with _content in assign() and unassign(); reportLoadFinished() stays silent
     * about a missing content when it is true.
     */
    private boolean isUnassigned = true;
    private TextToSpeechInterface _tts;
    private IiyamaLedFrameInterface _iiyamaLed;
    /**
     * A no-argument Handler binds to the looper of the thread that constructs the view, so the
     * timeout runs on that thread.
     */
    private Handler _waitHandler = new Handler();

    public WebsiteResourceView(Context context) {
        super(context);

        if ("demo".equals("no_webview_hwa")) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false lets this WebView follow links and redirects itself rather than
                // handing them elsewhere.
                return false;
            }

            // Fires on both success and failure, so any finished page counts as loaded; repeated
            // calls, such as after a redirect, are ignored by reportLoadFinished().
            @Override
            public void onPageFinished(WebView view, String url) {
                CheckUtil.checkArg(view instanceof WebsiteResourceView);
                Log.i(TAG, "onPageFinished(): Website either finished loading or failed! url = " + url);
                ((WebsiteResourceView)view).reportLoadFinished();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                CheckUtil.checkArg(view instanceof WebsiteResourceView);

                // WebResourceError.getDescription() exists only from API 23, so older devices log
                // without details.
                if (Build.VERSION.SDK_INT >= 23) {
                    Log.e(TAG, "onReceivedError(): Website (or parts of it) failed loading! Url = " + request.getUrl().toString()
                            + ", status = " + error.getDescription().toString());
                } else {
                    Log.e(TAG, "onReceivedError(): Website (or parts of it) failed loading! Details unknown");
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                CheckUtil.checkArg(view instanceof WebsiteResourceView);
                // HTTP errors are only logged; the outcome is still decided by onPageFinished() or
                // the timeout.
                Log.w(TAG, "onReceivedHttpError(): Website (or parts of it) failed loading! Url = " + request.getUrl().toString()
                        + ", status code = " + errorResponse.getStatusCode());
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                CheckUtil.checkArg(view instanceof WebsiteResourceView);
                Log.i(TAG, "onReceivedSslError(): Website (or parts of it) failed loading! Primary error code = " + error.getPrimaryError());
            }
        });

        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.d(TAG, String.format("JS Console: %s [%d]: %s", cm.sourceId(), cm.lineNumber(), cm.message()));
                // Returning true marks console messages handled once they are written to the log.
                return true;
            }
        });

        WebSettings settings = getSettings();
        // JavaScript must be on for page scripts to reach the interfaces added in assign().
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setDomStorageEnabled(true);
        // Lets page media start playing without a user tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Secure pages will not load insecure subresources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // Shows the page at 100 percent scale.
        setInitialScale(100);
    }

    @Override
    public void dispose() {
        // Make sure to unassign the current content if one is assigned.
        if (_content != null) {
            unassign();
        }

        _eventHandler = null;
        // assign() posts to this handler, so assign() must not be called after dispose().
        _waitHandler = null;
        if (_tts != null) {
            _tts.dispose();
            _tts = null;
        }
        // Already null if unassign() ran above, because unassign() disposes this interface.
        if (_iiyamaLed != null) {
            _iiyamaLed.dispose();
            _iiyamaLed = null;
        }

        // Unload the page so that any ongoing playback on it stops.
        loadUrl("about:blank");

        // And finally, release the webview.
        destroy();
    }

    @Override
    public void setEventHandler(SmilResourceViewEventHandler eventHandler) {
        _eventHandler = eventHandler;
    }

    @Override
    public void assign(SmilPlayer.PresentationContent content) {
        CheckUtil.checkArg(content != null);
        CheckUtil.checkArg(content.item != null);
        CheckUtil.checkArg(content.resource != null);
        // Both remote and local website resources are accepted; the load below picks the URL by
        // type.
        CheckUtil.checkArg(content.resource instanceof WebsiteResource || content.resource instanceof LocalWebsiteResource);

        if (_content != null) {
            throw new IllegalStateException("Failed assign(). Content is already assigned!");
        }

        _content = content;
        // Cleared so the new page can report loading once.
        _loadingFinished = false;
        isUnassigned = false;

        // The TTS object is created once and kept until dispose(), while the LED interface is
        // recreated because unassign() disposes it.
        if (_tts == null) {
            _tts = new TextToSpeechInterface(this.getContext());
        }
        if (_iiyamaLed == null) {
            _iiyamaLed = new IiyamaLedFrameInterface();
        }

        // The second argument is the name under which page scripts see each object.
        addJavascriptInterface(_tts, "TextToSpeechInterface");
        addJavascriptInterface(_iiyamaLed, "IiyamaLedFrameInterface");

        if (content.resource instanceof LocalWebsiteResource) {
            loadUrl(((LocalWebsiteResource) content.resource).getLocalWebsiteUrl());
        } else {
            loadUrl(content.resource.getUrl());
        }

        // Checked when the timeout fires: if the page already reported or the content was
        // unassigned, nothing happens.
        Runnable waitTimeRunnable = () -> {
            // Show the page anyway if it has not finished loading in time
            if (_content != null && !_loadingFinished){
                Log.i(TAG, "Waited maximum time of 5 seconds for website to load! Forcing to show it now...");
                reportLoadFinished();
            }
        };
        _waitHandler.postDelayed(waitTimeRunnable, MAX_LOAD_TIME_BEFORE_DISPLAY*1000L);
    }

    @Override
    public void unassign() {
        if (_content == null) {
            throw new IllegalStateException("Failed unassign(). No content is currently assigned!");
        }

        // Marking loading as finished and clearing _content below make any late onPageFinished()
        // from the stopped page a no-op.
        _loadingFinished = true;

        // Drop the pending load timeout
        _waitHandler.removeCallbacksAndMessages(null);

        // Stop loading the current webpage, in case it is still loading.
        stopLoading();
        _content = null;
        isUnassigned = true;

        // Only the LED interface is released here; the TTS object survives until dispose().
        _iiyamaLed.dispose();
        _iiyamaLed = null;

        // Unload the currently loaded webpage.
        loadUrl("about:blank");
    }

    /**
     * Reports COMPLETED_LOADING once: the first caller sets the flag, and a later onPageFinished()
     * or timeout for the same assignment logs and returns.
     */
    private void reportLoadFinished() {
        if (_content == null) {
            if (!isUnassigned) {
                Log.w(TAG, "reportLoadFinished() was invoked, but it seems the resource view was already unassigned! Ignoring...");
            }
            return;
        }
        if (_loadingFinished) {
            Log.w(TAG, "reportLoadFinished() was invoked, but it looks like content is already finished or failed before! (Old callback?) Ignoring...");
            return;
        }
        _loadingFinished = true;
        if (_eventHandler != null) {
            _eventHandler.onSmilResourceViewEvent(this, SmilResourceView.ViewEvent.COMPLETED_LOADING);
        }
    }

    /**
     * Same guards as reportLoadFinished(), but the one event it sends is FAILED_LOADING; whichever
     * report comes first claims the assignment.
     */
    private void reportLoadFailure() {
        if (_content == null) {
            Log.w(TAG, "reportLoadFailure() was invoked, but it seems the resource view was already unassigned! Ignoring...");
            return;
        }
        if (_loadingFinished) {
            Log.i(TAG, "reportLoadFailure() was invoked, but we already stopped loading before. Most likely sub frames on the website reported additional errors. Ignoring...");
            return;
        }
        _loadingFinished = true;
        if (_eventHandler != null) {
            _eventHandler.onSmilResourceViewEvent(this, SmilResourceView.ViewEvent.FAILED_LOADING);
        }
    }

    @Override
    public SmilPlayer.PresentationContent getContent() {
        // Throws while unassigned, so callers must only ask between assign() and unassign().
        if (_content == null) {
            throw new IllegalStateException("getContent() must only be invoked after assign() has been called!");
        }
        return _content;
    }
}
