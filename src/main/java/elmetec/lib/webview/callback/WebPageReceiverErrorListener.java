/*
 * A single callback that receives only a WebView and no further details.
 */
package elmetec.lib.webview.callback;

import android.webkit.WebView;

public interface WebPageReceiverErrorListener {
    void webPageReceiverError(WebView view);
}
