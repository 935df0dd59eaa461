package elmetec.lib.webview;

import android.support.v4.widget.o;

/**
 * Adapter whose a() callback calls handleRefresh on the given ExtendedWebView.
 */
final class RefreshCallback implements o.b_2 {

    private final ExtendedWebView webView;

    private RefreshCallback(ExtendedWebView webView) {
        this.webView = webView;
    }

    public static o.b_2 create(ExtendedWebView webView) {
        return new RefreshCallback(webView);
    }

    @Override
    public void a() {
        webView.handleRefresh();
    }
}
