/*
 * An abstract base for activities that host a web view. A subclass hands it an ExtendedWebView and
 * a WebChromeHandler. It then reports the web view to CyviRo, sends file chooser results with
 * request codes 10 and 11 to the handler, and tracks each finished page with the application. On
 * resume and pause it starts or stops legacy cookie syncing below Lollipop, and each resume
 * broadcasts a zero badge count for the launcher icon.
 */
package com.elmetec.v1.nbkorea.base;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.webkit.CookieSyncManager;

import com.elmetec.v1.nbkorea.NetworkChecker;
import com.elmetec.v1.nbkorea.app.NbApplication;

import kr.co.cyviro.tracker.CyviRo;

import elmetec.lib.common.AppUtil;
import elmetec.lib.common.button.CommonButtonListener;
import elmetec.lib.webview.ExtendedWebView;
import elmetec.lib.webview.WebChromeHandler;
import elmetec.lib.webview.callback.ScrollListener;
import elmetec.lib.webview.callback.WebPageReceiverErrorListener;
import elmetec.lib.webview.callback.WebProgressFinishListener;

@SuppressLint("Registered")
public abstract class BaseWebActivity extends BaseActivity implements CommonButtonListener, ScrollListener, WebPageReceiverErrorListener, WebProgressFinishListener {
    protected ExtendedWebView baseWebView;
    protected WebChromeHandler baseWebChromeClient;
    /**
     * Set in onCreate from getApplication(). MainActivity declares its own field with the same
     * name.
     */
    protected NbApplication nbApplication;

    private void webViewFileChoose(int requestCode, int resultCode, Intent data) {
        // Results that come in before a chrome handler is set are dropped.
        if (baseWebChromeClient == null) {
            return;
        }

        switch (requestCode) {
            case 10:
                baseWebChromeClient.getFileChooser().onActivityResult(resultCode, data);
                break;

            case 11:
                baseWebChromeClient.getFileChooser().onShowFileChooserResult(resultCode, data);
                break;
        }
    }

    @Override
    public void CommonBtnEvt(View view) {
        // Each common button press records goal "g1" with value 1 and then sends the transaction.
        CyviRo.setGoal("g1", 1);
        CyviRo.sendTransaction();
    }

    protected Fragment findFragment(String tag) {
        FragmentManager fm = getSupportFragmentManager();
        return fm.findFragmentByTag(tag);
    }

    public boolean isNetConnected() {
        return NetworkChecker.getInstance().isNetworkConnected();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // request codes used by the web view file chooser
        switch (requestCode) {
            case 10:
            case 11:
                webViewFileChoose(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nbApplication = (NbApplication) getApplication();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // CookieSyncManager is toggled only below API 21. From Lollipop on, CookieManager persists
        // cookies itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().stopSync();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().startSync();
        }
        // The badge count is set to 0, identified by package and launcher class name, so launchers
        // that listen for this action clear the icon badge on every resume.
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", 0);
        intent.putExtra("badge_count_package_name", getPackageName());
        intent.putExtra("badge_count_class_name", AppUtil.getLauncherClassName(this));
        sendBroadcast(intent);
    }

    protected void replaceFragment(int holderId, Fragment fragment, String tag) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(holderId, fragment, tag);
        // commit() is asynchronous, so findFragment may return null until the transaction has run.
        ft.commit();
    }


    public void setBaseWebChromeClient(WebChromeHandler baseWebChromeClient) {
        this.baseWebChromeClient = baseWebChromeClient;
    }

    public void setBaseWebView(ExtendedWebView baseWebView) {
        this.baseWebView = baseWebView;
        CyviRo.setWebView(this.baseWebView);
    }

    @Override
    public void webProgressFinish() {
        CyviRo.injectFinished(baseWebView);
        try{
            // A NullPointerException in this block, for example from a baseWebView that was never
            // set, is printed and the page is not tracked.
            Uri clickedPage = Uri.parse(baseWebView.getUrl());
            nbApplication.trackScreen(clickedPage.toString());
        }catch(NullPointerException e){
            e.printStackTrace();
        }
    }
}
