package elmetec.lib.webview.callback;

import android.support.v4.widget.SwipeRefreshLayout;

public interface RefreshListener {
    /**
     * Runs on a refresh and receives the SwipeRefreshLayout as its only argument.
     */
    void onRefresh(SwipeRefreshLayout swipeRefreshLayout);
}
