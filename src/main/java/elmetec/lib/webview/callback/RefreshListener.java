package elmetec.lib.webview.callback;

import android.support.v4.widget.o;

public interface RefreshListener {
    /**
     * Runs on a refresh and receives the o instance as its only argument.
     */
    void onRefresh(o swipeRefreshLayout);
}
