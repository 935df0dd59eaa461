/*
 * A callback with no arguments, so implementers get neither a WebView nor a progress value.
 */
package elmetec.lib.webview.callback;

public interface WebProgressFinishListener {
    void webProgressFinish();
}
