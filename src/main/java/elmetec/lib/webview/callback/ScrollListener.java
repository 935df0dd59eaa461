/*
 * A single callback that receives four int values: l, t, oldl and oldt.
 */
package elmetec.lib.webview.callback;

public interface ScrollListener {
    void webViewScrollChange(int l, int t, int oldl, int oldt);
}
