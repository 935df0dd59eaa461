/*
 * Hosts the shop in an NbWebView under a bottom navigation bar, with an intro fragment covering it
 * at launch. onCreate wires the views, page listeners and the "Android" JavaScript bridge, then
 * installs IntroFragment. introInit loads the mobile host, each finished page lets the intro
 * close, and introFinish runs initLoadCheck and sets introFinishFlag. Later intents also go
 * through initLoadCheck. Once the intro is done, returning to the foreground reloads the page and
 * asks the API for version info; a newer CashInitDate then clears cookies, cache and the stored
 * user.
 */
package com.elmetec.v1.nbkorea.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.elmetec.v1.nbkorea.NetworkChecker;
import com.elmetec.v1.nbkorea.R;
import com.elmetec.v1.nbkorea.UrlConfig;
import com.elmetec.v1.nbkorea.base.BaseWebActivity;
import com.elmetec.v1.nbkorea.api.request.ApiRequests;
import com.elmetec.v1.nbkorea.app.AppPreferences;
import com.elmetec.v1.nbkorea.app.NbApplication;
import com.elmetec.v1.nbkorea.data.PushMessageData;
import com.elmetec.v1.nbkorea.intro.IntroFragment;
import com.elmetec.v1.nbkorea.web.ExternalAppWebViewClient;
import com.elmetec.v1.nbkorea.web.NbWebView;
import com.elmetec.v1.nbkorea.web.PageOverlayBridge;
import com.elmetec.v1.nbkorea.web.PageOverlayListener;

import java.io.File;
import java.util.HashMap;

import kr.co.cyviro.tracker.CyviRo;

import elmetec.lib.common.BackPressHandler;
import elmetec.lib.network.ResponseCallback;
import elmetec.lib.webview.callback.TouchScrollListener;
import elmetec.lib.webview.util.CookieHelper;

public class MainActivity extends BaseWebActivity implements View.OnClickListener, IntroFragment.IntroListener, TouchScrollListener {
    private Context context;
    private NbApplication nbApplication;
    /**
     * Stays false until introFinish runs. Until then, returnedToForeground does nothing.
     */
    private boolean introFinishFlag = false;
    private NbWebView nbWebView;
    private View mainBottomNavigation;
    private View errorPage;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ImageView mainForward;
    private BackPressHandler backPressHandler;

    /**
     * Empties a directory recursively. A null argument means the app cache root. Subdirectories
     * are emptied but left in place, and individual delete results are ignored.
     */
    private void clearApplicationCache(File dir) {
        if (dir == null)
            dir = getCacheDir();
        if (dir == null)
            return;

        File[] children = dir.listFiles();
        // listFiles() may return null; any failure is ignored
        try {
            for (int i = 0; i < children.length; i++)
                if (children[i].isDirectory())
                    clearApplicationCache(children[i]);
                else children[i].delete();
        } catch (Exception e) {
        }
    }

    private void initLoadCheck(Intent intent) {
        String ownLink = intent.getStringExtra("own_link");

        // An explicit own_link wins. It loads without a network check and skips any pending push
        // data.
        if (ownLink != null) {
            nbWebView.loadUrl(ownLink);
            return;
        }

        final PushMessageData pushMessageData = PushMessageData.getPushData();

        if (pushMessageData != null) {
            // This is called before the network check, so it also runs when offline.
            cyviRoReferrerAnalysisNotification(intent);

            if (NetworkChecker.getInstance().checkNetworkAndNotify()) {
                pushMessageData.linkLoad(nbWebView);
            }
        }
    }

    private void mainBackward() {
        // Shares the hardware back logic, so the on-screen button behaves the same way.
        onBackPressed();
    }

    private void mainBarcode() {
        startActivity(new Intent(this, BarcodeActivity.class));
    }

    private void mainForward() {
        // The button's enabled state is refreshed in webProgressFinish. Forward navigation also
        // needs a network connection.
        if (nbWebView.canGoForward() && NetworkChecker.getInstance().checkNetworkAndNotify()) {
            nbWebView.goForward();
        }
    }

    private void mainMy() {
        if (NetworkChecker.getInstance().checkNetworkAndNotify()) {
            nbWebView.loadUrl(UrlConfig.getMyMainUrl());
        }
    }

    private void mainRecList() {
        if (NetworkChecker.getInstance().checkNetworkAndNotify()) {
            nbWebView.loadUrl(UrlConfig.getWishTodayUrl());
        }
    }

    private void webPageReTry() {
        nbWebView.reloadIfLoggedIn(false);
    }

    /**
     * Does the same as the recursive overload with a null argument: it removes the contents of
     * getCacheDir.
     */
    public void clearApplicationCache() {
        File dir = getCacheDir();

        if (dir == null) {
            return;
        }

        File[] children = dir.listFiles();
        try {
            for (int i = 0; i < children.length; i++)
                if (children[i].isDirectory())
                    clearApplicationCache(children[i]);
                else children[i].delete();
        } catch (Exception e) {
        }
    }

    @Override
    public void cookieInitCheck(String cookieLastInitTime) {
        try {
            AppPreferences appPref = nbApplication.getPreferences();
            String appLastInitTime = appPref.getCookieLastInitTime();
            // The server value and the stored value are compared as numbers. A missing stored
            // value counts as 0, so the first positive server value always triggers a reset. For
            // example, server "1700" against stored "1500" resets, but "1500" against "1500" does
            // not. Non-numeric input throws NumberFormatException, which is caught below and
            // changes nothing.
            long cookieLastInit = Long.valueOf(cookieLastInitTime);
            long appLastInit = Long.valueOf((appLastInitTime == null) ? "0" : appLastInitTime);
            if (cookieLastInit > appLastInit) {
                CookieHelper.clearCookies();
                clearApplicationCache();
                nbApplication.updateUser(null);
                // The new time is saved after clearing, so a repeat of the same server value is a
                // no-op.
                appPref.setCookieLastInitTime("" + cookieLastInit);
                nbWebView.reloadIfLoggedIn(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void introFinish() {
        findViewById(R.id.fragment_container).setVisibility(View.GONE);
        nbApplication.showPromotion(this);
        // Runs before the flag is set, so a foreground return can't reload while the first link is
        // still being chosen.
        initLoadCheck(getIntent());
        introFinishFlag = true;
    }

    @Override
    public void introInit() {
        nbWebView.loadUrl(UrlConfig.getMobileHost());
    }

    @Override
    public void onBackPressed() {
        // Web history comes first. When offline, the back press is consumed without navigating and
        // the message is shown.
        if (nbWebView.canGoBack()) {
            if (NetworkChecker.getInstance().checkNetworkAndNotify()) {
                nbWebView.goBack();
            }
        } else {
            // At the first page, the app's custom toast is handed to BackPressHandler.
            backPressHandler.handleBackPress(nbApplication.getCustomToast());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mainBackward:
                mainBackward();
                break;

            case R.id.mainBarcode:
                mainBarcode();
                break;

            case R.id.mainForward:
                mainForward();
                break;

            case R.id.mainMy:
                mainMy();
                break;

            case R.id.mainRecList:
                mainRecList();
                break;

            case R.id.webPageReTry:
                webPageReTry();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CyviRo.init(this);

        context = this;
        nbApplication = NbApplication.getInstance();
        backPressHandler = new BackPressHandler(this);

        setContentView(R.layout.main_activity);
        findViewById(R.id.mainBackward).setOnClickListener(this);
        findViewById(R.id.mainBarcode).setOnClickListener(this);
        findViewById(R.id.mainMy).setOnClickListener(this);
        findViewById(R.id.webPageReTry).setOnClickListener(this);
        findViewById(R.id.mainRecList).setOnClickListener(this);

        mainForward = (ImageView) findViewById(R.id.mainForward);
        mainForward.setOnClickListener(this);
        // Stays disabled until webProgressFinish finds forward history.
        mainForward.setEnabled(false);

        mainBottomNavigation = findViewById(R.id.mainBottomNavigation);
        View mainProgressLock = findViewById(R.id.mainProgressLock);
        nbWebView = (NbWebView) findViewById(R.id.mainWebView);
        errorPage = findViewById(R.id.webPageError);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);

        nbWebView.setHistoryClear(UrlConfig.getHistoryClearPaths());
        nbWebView.setScrollListener(this);
        nbWebView.setWebPageReceiverErrorListener(this);
        nbWebView.setProgressBarLockView(mainProgressLock);
        nbWebView.setLockColor(R.color.color_alpha_1A272829);
        nbWebView.setSwipeRefreshLayout(swipeRefreshLayout);
        nbWebView.setProgressBar((ProgressBar) findViewById(R.id.webViewProgress), this);
        nbWebView.setOnTouchScrollEventListener(this);
        // The page calls isPageOverlay through the "Android" object. After 500 ms, on the UI
        // thread, an overlay shows the refresh spinner and disables pull-to-refresh, and the end
        // of an overlay reverses both.
        nbWebView.addJavascriptInterface(new PageOverlayBridge(new PageOverlayListener() {
            @Override
            public void isPageOverlay(final boolean overlay) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                swipeRefreshLayout.setRefreshing(overlay);
                                swipeRefreshLayout.setEnabled(!overlay);
                            }
                        });
                    }
                }, 500);
            }
        }), "Android");
        nbWebView.getNbWebViewClient().setPageEventListener(new ExternalAppWebViewClient.PageEventListener() {
            @Override
            public void PageStart(WebView view, String url) {
                // A new page load undoes the error state that ReceivedError may have set, and
                // resets the refresh spinner.
                if (errorPage.getVisibility() == View.VISIBLE) {
                    errorPage.setVisibility(View.GONE);
                }
                if (nbWebView.getVisibility() == View.GONE) {
                    nbWebView.setVisibility(View.VISIBLE);
                }
                swipeRefreshLayout.setRefreshing(false);
                swipeRefreshLayout.setEnabled(true);
            }

            @Override
            public void ReceivedError(WebView view, int errorCode) {
                // Only a host lookup failure swaps the web view for the error page. Other errors
                // leave the web view showing. The retry button then calls webPageReTry.
                if (errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
                    if (nbWebView.getVisibility() == View.VISIBLE) {
                        nbWebView.setVisibility(View.GONE);
                    }
                    if (errorPage.getVisibility() == View.GONE) {
                        errorPage.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        // The base class needs both the web view and the chrome client, for tracking and for
        // routing file chooser results.
        setBaseWebView(nbWebView);
        setBaseWebChromeClient(nbWebView.getNbWebChromeClient());

        // The class name is used as the tag, so webProgressFinish can find the fragment again with
        // findFragment.
        replaceFragment(R.id.fragment_container, IntroFragment.newInstance(), IntroFragment.class.getName());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents from BarcodeActivity, SettingActivity and DeepLinkActivity arrive here because
        // of their CLEAR_TOP and SINGLE_TOP flags.
        initLoadCheck(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void returnedToForeground(long awayMillis, boolean needFinish) {
        if (needFinish) {
            return;
        }

        if (introFinishFlag) {
            nbWebView.reloadIfLoggedIn(true);

            ApiRequests.getVersionInfo(new ResponseCallback() {
                public void cancel() {
                }

                @Override
                public void error(Throwable throwable) {
                }

                @Override
                public void setResponse(Object response) {
                    HashMap<String, Object> apiResponse = (HashMap<String, Object>) response;
                    String cookieLastInitTime = "";

                    // A missing CashInitDate leaves the string empty, and then no cookie check
                    // runs.
                    if (apiResponse.get("CashInitDate") != null) {
                        cookieLastInitTime = String.valueOf(apiResponse.get("CashInitDate"));
                    }

                    if (!cookieLastInitTime.equals("")) {
                        cookieInitCheck(cookieLastInitTime);
                    }
                }
            });
        }
    }

    @Override
    public void webPageReceiverError(WebView webView) {
    }

    @Override
    public void webProgressFinish() {
        // super runs first so that the page is tracked before the intro and button updates.
        super.webProgressFinish();
        IntroFragment introFragment;
        introFragment = (IntroFragment) findFragment(IntroFragment.class.getName());
        if (introFragment != null) {
            // Each finished page gives the intro a chance to close itself through finishIfElapsed.
            introFragment.finishIfElapsed();
        }
        mainForward.setEnabled(nbWebView.canGoForward());
    }

    @Override
    public void webViewOnTouchScrollDown(WebView webView, float dist, boolean overlay) {
        // During an overlay, the bar stays put and pull-to-refresh stays available.
        if (overlay) {
            swipeRefreshLayout.setEnabled(true);
        } else {
            swipeRefreshLayout.setEnabled(false);
            int end = mainBottomNavigation.getHeight();
            // A downward scroll slides the bar off screen by its full height over 150 ms.
            mainBottomNavigation.animate().setDuration(150).translationY(end);
        }
    }

    @Override
    public void webViewOnTouchScrollUp(WebView webView, float dist, boolean overlay) {
        if (overlay) {
            swipeRefreshLayout.setEnabled(true);
        } else {
            swipeRefreshLayout.setEnabled(false);
            mainBottomNavigation.animate().setDuration(150).translationY(0);
        }
    }

    @Override
    public void webViewScrollChange(int l, int t, int oldl, int oldt) {
        // The bar moves by the scroll change, between shown (0) and hidden (its height).
        int end = mainBottomNavigation.getHeight();
        // For example, with a height of 120 and a current offset of 50, scrolling by +100 gives
        // 150, which is clamped to 120. Scrolling by -80 gives -30, which is clamped to 0.
        mainBottomNavigation.setTranslationY(Math.max(0, Math.min(end, mainBottomNavigation.getTranslationY() + t - oldt)));
    }
}
