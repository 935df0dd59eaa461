/*
 * Instances come only from the static create factory, which wraps the private constructor. The
 * held view reference means each swipe-to-refresh gesture reaches that one ExtendedWebView.
 */
package elmetec.lib.webview;

import android.support.v4.widget.SwipeRefreshLayout;

/**
 * Adapter whose onRefresh() callback calls handleRefresh on the given ExtendedWebView.
 */
final class RefreshCallback implements SwipeRefreshLayout.OnRefreshListener {

    private final ExtendedWebView webView;

    private RefreshCallback(ExtendedWebView webView) {
        this.webView = webView;
    }

    public static SwipeRefreshLayout.OnRefreshListener create(ExtendedWebView webView) {
        return new RefreshCallback(webView);
    }

    @Override
    public void onRefresh() {
        webView.handleRefresh();
    }
}
