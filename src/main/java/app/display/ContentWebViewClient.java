package app.display;

import android.net.http.SslError;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import util.Preconditions;

// Web view client, invoked when the loaded content finished or failed loading.
public final class ContentWebViewClient extends WebViewClient {

    // Overrides default action when link is clicked.
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request ) { return false; }


    // Callback when page finished loading.
    //   * Log network error info.
    //   * Mark view as finished, if it hasn't been flagged as such already.
    @Override
    public final void onPageFinished(WebView view, String url) {

        // Sanity checks.
        Preconditions.check(view instanceof WebRegionView);

        // Basic logging.
        Log.i("m", "onPageFinished(): Website either finished loading or failed! url = " + url );

        // Report load has been finished.
        ((WebRegionView)view).reportLoadFinished();
    }


    // Callback when page (or parts of it) failed loading.
    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

        // Sanity checks.
        Preconditions.check(view instanceof WebRegionView);

        // Basic logging.
        Log.e("m", "onReceivedError(): Website (or parts of it) failed loading! Url = " +
                request.getUrl().toString() + ", status = " + error.getDescription().toString());
    }


    // Callback when page (or parts of it) failed loading.
    @Override
    public final void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {

        // Sanity checks.
        Preconditions.check(view instanceof WebRegionView);

        // Basic logging.
        Log.w("m", "onReceivedHttpError(): Website (or parts of it) failed loading! Url = " +
                request.getUrl().toString() + ", status code = " + errorResponse.getStatusCode());
    }


    // Callback when page (or parts of it) failed loading because of an SSL error.
    @Override
    public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

        // Sanity checks.
        Preconditions.check(view instanceof WebRegionView);

        // Basic logging.
        Log.i("m", "onReceivedSslError(): Website (or parts of it) failed loading! Primary error code = " +
                error.getPrimaryError());
    }

}
