/*
 * Two callbacks, one for each direction, each given the WebView, a float deltaY and a canUpdate
 * flag.
 */
package elmetec.lib.webview.callback;

import android.webkit.WebView;

public interface TouchScrollListener {
    void webViewOnTouchScrollDown(WebView webView, float deltaY, boolean canUpdate);
    void webViewOnTouchScrollUp(WebView webView, float deltaY, boolean canUpdate);
}
