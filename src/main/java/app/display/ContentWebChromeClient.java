/*
 * Logs each JavaScript console message from a WebView under tag "m" as source, line number and
 * text, and returns true to mark the message as handled by this client.
 */
package app.display;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

// Chrome client, invoked when JS puts output on the console.
public final class ContentWebChromeClient extends WebChromeClient {

    // Message coming from JS Console.
    @Override
    public final boolean onConsoleMessage(ConsoleMessage consoleMessage) {

        Log.d("m", String.format("JS Console: %s [%d]: %s",
                consoleMessage.sourceId(),
                consoleMessage.lineNumber(),
                consoleMessage.message()));

        // Return true, if message is handled successfully.
        return true;
    }
}
