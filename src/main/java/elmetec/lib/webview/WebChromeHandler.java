/*
 * WebChromeClient that shows a page's JavaScript alert and confirm in ConfirmDialog and sends
 * popup windows to outside apps. It hides the progress bar and unlocks the overlay when loading
 * reaches 100. For file inputs it checks storage and camera permissions through
 * PermissionFragment, then opens an image chooser. The pending upload callbacks live in the shared
 * FileChooserHelper. The activity supplies the fragment manager, and permissionMessage should be
 * set before a file chooser is requested.
 */
package elmetec.lib.webview;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import elmetec.lib.common.ConfirmDialog;
import elmetec.lib.common.PermissionFragment;
import elmetec.lib.webview.util.FileChooserHelper;

public class WebChromeHandler extends WebChromeClient {

    private WebView webView;
    private AppCompatActivity activity;

    private FileChooserHelper fileChooser;

    private String permissionMessage;

    public WebChromeHandler(WebView webView, AppCompatActivity activity) {
        this.webView = webView;
        this.activity = activity;
        // The helper gets the activity and keeps the upload callbacks between a chooser request
        // and its result.
        fileChooser = new FileChooserHelper(activity);
    }

    public FileChooserHelper getFileChooser() {
        return fileChooser;
    }

    /**
     * Text handed to PermissionFragment when a permission is missing; stays null if never set.
     */
    public void setPermissionMessage(String permissionMessage) { this.permissionMessage = permissionMessage; }

    /**
     * 새창처리
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public boolean onCreateWindow(final WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        view.getHitTestResult().getExtra();
        WebView newWebView = new WebView(view.getContext());
        WebSettings webSettings = newWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // The message carries a WebViewTransport; the new WebView must be set on it before
        // sendToTarget hands it back as the popup's window.
        WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
        transport.setWebView(newWebView);
        resultMsg.sendToTarget();

        // The child WebView never loads pages itself; every URL it is asked to load goes to an
        // external ACTION_VIEW activity instead, and is dropped when no app handles it.
        newWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView childView, String url) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                try {
                    view.getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }
        });
        // True tells the WebView that a window was supplied for the request.
        return true;
    }


    /**
     * Alert를 커스텀 다이얼로그로 변경함.
     */
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // Assumes the WebView's context is an Activity. Returning true means this dialog answers
        // the alert through ConfirmOnlyCallback instead of the default one.
        new ConfirmDialog((Activity) view.getContext(), "")
                .show(ConfirmDialog.DialogType.CONFIRM, ConfirmOnlyCallback.create(result), message);

        return true;
    }

    /**
     * Confirm를 커스텀 다이얼로그로 변경함.
     */
    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        // CONFIRM makes the page's confirm() return true; any other button makes it return false
        // through ConfirmCancelCallback.
        new ConfirmDialog((Activity) view.getContext(), "")
                .show(ConfirmDialog.DialogType.CONFIRM_CANCEL, ConfirmCancelCallback.create(result), message);
        return true;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        ExtendedWebView extendedWebView = (ExtendedWebView) view;
        View lockView = extendedWebView.getProgressBarLockView();

        // Only exactly 100 undoes what BaseWebViewClient.onPageStarted showed; progress values in
        // between leave the bar and lock overlay as they are.
        if(newProgress == 100){
            ProgressBar progressBar = extendedWebView.getProgressBar();
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            if (lockView != null) {
                lockView.setBackgroundColor(Color.TRANSPARENT);
                lockView.setClickable(false);
                lockView.setFocusable(false);
            }
        }
    }

    // Android 5.0 미만 WebView의 파일 선택 (설치 시 권한이 허용됨)
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        // Stores the single-Uri callback and opens an image chooser with request code 10, where
        // the Lollipop path below uses 11.
        fileChooser.setUploadMessage(uploadMsg);
        fileChooser.showChooser(10, new String[]{"image/*"}, "");
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onShowFileChooser(WebView webView,
                                     ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {

        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

        // If any of the three permissions is denied, a PermissionFragment is added and false is
        // returned. filePathCallback is not kept, so a new chooser request is needed after the
        // permissions are granted.
        if (PermissionFragment.countDenied(webView.getContext(), permissions) > 0) {
            PermissionFragment permissionFragment = PermissionFragment.newInstance(permissions, permissionMessage);
            FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
            // Added with no container and no tag, so the fragment has no view of its own.
            fragmentTransaction.add(permissionFragment, null);
            fragmentTransaction.commit();
            return false;
        }
        // An earlier callback that is still pending is answered with null, meaning no file, before
        // being replaced, so that request is not left waiting.
        if (fileChooser.getUploadMessageArray() != null) {
            fileChooser.getUploadMessageArray().onReceiveValue(null);
        }
        fileChooser.setUploadMessageArray(filePathCallback);
        fileChooser.showChooser(11, new String[]{"image/*"}, "");

        // True means this handler now owns filePathCallback and answers it later through the
        // FileChooserHelper.
        return true;
    }
}
