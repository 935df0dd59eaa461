/*
 * Declares a named callback that receives a WebView, a name and a message string.
 */
package elmetec.lib.webview.callback;

import android.webkit.WebView;

public interface MessageHandler {
    String getName();

    void handleMessage(WebView view, String name, String message);
}
