/*
 * WebView with JavaScript and DOM storage on that stores the views and listeners other code
 * installs, and forwards its own events to them. Scroll changes go to ScrollListener, touch drags
 * to TouchScrollListener as up or down distances, swipe-to-refresh to RefreshListener, and after
 * each page updateUrl hands the user-info cookie to UserInfoListener. The progress bar, lock view,
 * lock colour, error listener and historyClear list are only stored here, for clients to read back
 * through the getters.
 */
package elmetec.lib.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import java.util.LinkedHashMap;
import java.util.Map;

import elmetec.lib.webview.callback.RefreshListener;
import elmetec.lib.webview.callback.ScrollListener;
import elmetec.lib.webview.callback.TouchScrollListener;
import elmetec.lib.webview.callback.WebPageReceiverErrorListener;
import elmetec.lib.webview.callback.WebProgressFinishListener;
import elmetec.lib.webview.listener.UserInfoListener;
import elmetec.lib.webview.util.CookieHelper;

/**
 * WebView that holds the views and listeners its clients drive: progress bar and lock view,
 * scroll and touch-scroll listeners, swipe refresh, and the user-info cookie read after each page.
 */
public class ExtendedWebView extends WebView {
    /**
     * Starts as an empty array rather than null, so callers can loop over it without a null check.
     */
    private String[] historyClear = new String[0];
    private ScrollListener scrollListener;
    private TouchScrollListener touchScrollListener;
    private WebPageReceiverErrorListener webPageReceiverErrorListener;
    private ProgressBar progressBar;
    private WebProgressFinishListener webProgressFinishListener;
    private View progressBarLockView;
    /**
     * Holds a resolved colour value, not a resource id; it is 0 until setLockColor is called.
     */
    private int lockColor;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RefreshListener swipeRefreshListener;
    private UserInfoListener userInfoListener;
    /**
     * The y of the last touch event seen, used to turn each move into a distance.
     */
    private float lastTouchY;

    @SuppressLint("SetJavaScriptEnabled")
    public ExtendedWebView(Context context, AttributeSet attrs) {
        // Only the layout-inflation constructor exists, so the view is made from XML or with an
        // explicit AttributeSet.
        super(context, attrs);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
    }

    public String[] getHistoryClear() {
        return historyClear;
    }

    public void setHistoryClear(String[] historyClear) {
        this.historyClear = historyClear;
    }

    public void setScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public void setOnTouchScrollEventListener(TouchScrollListener touchScrollListener) {
        this.touchScrollListener = touchScrollListener;
    }

    public WebPageReceiverErrorListener getWebPageReceiverErrorListener() {
        return webPageReceiverErrorListener;
    }

    public void setWebPageReceiverErrorListener(WebPageReceiverErrorListener webPageReceiverErrorListener) {
        this.webPageReceiverErrorListener = webPageReceiverErrorListener;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public void setProgressBar(ProgressBar progressBar, WebProgressFinishListener webProgressFinishListener) {
        // The progress bar and its finish listener are replaced together, so a later call with a
        // null listener also clears the earlier one.
        this.progressBar = progressBar;
        this.webProgressFinishListener = webProgressFinishListener;
    }

    public WebProgressFinishListener getWebProgressFinishListener() {
        return webProgressFinishListener;
    }

    public View getProgressBarLockView() {
        return progressBarLockView;
    }

    public void setProgressBarLockView(View progressBarLockView) {
        this.progressBarLockView = progressBarLockView;
    }

    /**
     * Takes a colour resource id; getLockColor returns the colour value.
     */
    public void setLockColor(int colorResId) {
        // Throws when the id is not a colour resource, leaving the previous colour in place.
        this.lockColor = ContextCompat.getColor(getContext(), colorResId);
    }

    public int getLockColor() {
        return lockColor;
    }

    public void setSwipeRefreshLayout(SwipeRefreshLayout swipeRefreshLayout) {
        this.swipeRefreshLayout = swipeRefreshLayout;
        // The layout must not be null; its refresh listener is created from this view, and
        // handleRefresh is package-private so same-package code such as RefreshCallback can reach
        // it.
        swipeRefreshLayout.setOnRefreshListener(RefreshCallback.create(this));
    }

    public void setSwipeRefreshListener(RefreshListener swipeRefreshListener) {
        this.swipeRefreshListener = swipeRefreshListener;
    }

    /**
     * Does nothing without a listener, and passes the stored layout, which is null if
     * setSwipeRefreshLayout was never called.
     */
    void handleRefresh() {
        if (swipeRefreshListener != null) {
            swipeRefreshListener.onRefresh(swipeRefreshLayout);
        }
    }

    /**
     * Adds each pair to the user agent as " key/value".
     */
    public void setCustomUserAgent(LinkedHashMap<String, String> values) {
        // Starts from the current string, so calling this twice appends the pairs twice.
        StringBuilder userAgent = new StringBuilder(getSettings().getUserAgentString());
        for (Map.Entry<String, String> entry : values.entrySet()) {
            // LinkedHashMap keeps insertion order. Example: a base "UA" with app=1.2 then os=x
            // becomes "UA app/1.2 os/x".
            userAgent.append(' ').append(entry.getKey()).append('/').append(entry.getValue());
        }
        getSettings().setUserAgentString(userAgent.toString());
    }

    public void setUserInfoListener(UserInfoListener userInfoListener) {
        this.userInfoListener = userInfoListener;
    }

    /**
     * Called after each page: hands the user-info cookie of that URL, when present, to the
     * listener.
     */
    public void updateUrl(String url) {
        if (userInfoListener == null || url == null) {
            return;
        }
        // Looks up the listener's cookie name among the cookies read for this url; when the name
        // is absent nothing is saved.
        String userInfo = CookieHelper.getCookies(url).get(userInfoListener.getUserInfoCookieName());
        if (userInfo != null) {
            userInfoListener.saveUserInfo(this, userInfo, url);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Forwarded after super, so the listener sees the view already scrolled.
        if (scrollListener != null) {
            scrollListener.webViewScrollChange(l, t, oldl, oldt);
        }
    }

    /**
     * A finger moving up scrolls the page down. The flag tells whether the page is at its top.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture resets the reference point, so the first move measures from where
                // the finger went down.
                lastTouchY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Measured from the previous event, not from ACTION_DOWN, so each callback gets
                // only this move's step. Example: down at 500 and move to 480 gives dist 20, a
                // scroll down of 20; a move back to 490 gives dist -10, reported as a scroll up of
                // 10.
                float dist = lastTouchY - event.getY();
                lastTouchY = event.getY();
                // A move with no vertical change calls neither method.
                if (touchScrollListener != null && dist != 0) {
                    if (dist > 0) {
                        // getScrollY() == 0 tells the listener whether the page is at its top.
                        touchScrollListener.webViewOnTouchScrollDown(this, dist, getScrollY() == 0);
                    } else {
                        touchScrollListener.webViewOnTouchScrollUp(this, -dist, getScrollY() == 0);
                    }
                }
                break;
        }
        // The listener never consumes the event; the WebView always handles it as usual.
        return super.onTouchEvent(event);
    }
}
