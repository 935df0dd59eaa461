/*
 * Drives the main WebView's chrome client through the dialogs and pickers a page can open. These
 * cover file inputs with the camera and storage permission flow, the older openFileChooser path,
 * new windows, JavaScript alert and confirm, and the SSL error toast. Results come back the way
 * Android delivers them: receiveResult for started activities, and Activity.dispatchActivityResult
 * for permission answers, so the activity's own result handling runs. An open permission request
 * is held by a PermissionFragment on the activity, which permissionFragment looks up to tell
 * whether a request is still pending.
 */
package com.elmetec.v1.nbkorea.web;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.elmetec.v1.nbkorea.AppDriver;
import com.elmetec.v1.nbkorea.R;
import com.elmetec.v1.nbkorea.UrlConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import elmetec.lib.common.PermissionFragment;
import elmetec.lib.webview.WebChromeHandler;
import standin.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebDialogsTest {
    /**
     * The permissions the file chooser requests, in its order; tests that skip the permission flow
     * grant them up front.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
    /**
     * Used as the origin URL of the JS dialogs and of the SSL error.
     */
    private static final String PAGE = UrlConfig.getMyMainUrl();

    private StandInServer server;
    private AppCompatActivity activity;
    private NbWebView webView;
    private WebChromeClient chrome;

    @Before
    public void launch() throws Exception {
        server = StandInServer.start();
        activity = AppDriver.launch();
        webView = (NbWebView) activity.findViewById(R.id.mainWebView);
        chrome = webView.getNbWebChromeClient();
    }

    @After
    public void stop() {
        server.stop();
    }

    private Fragment permissionFragment() {
        // Pending transactions run first, because the fragment is added and removed by
        // transactions that may not have executed yet; returns null when none is attached.
        activity.getSupportFragmentManager().executePendingTransactions();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof PermissionFragment) {
                return f;
            }
        }
        return null;
    }

    /** Answers the last permission request the way the system does (Activity.dispatchActivityResult). */
    private void answerPermissions(int result) {
        // Robolectric records requestPermissions without answering, so the reply is built here as
        // the system's result intent.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Every requested permission gets the same result.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // The requestPermissions who key makes the framework turn this result into an
        // onRequestPermissionsResult call on the requester.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchActivityResult",
                ClassParameter.from(String.class, "@android:requestPermissions:"), ClassParameter.from(int.class, request.requestCode),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, answer),
                ClassParameter.from(String.class, "answer"));
    }

    @Test
    public void cameraPhotoFromTheChooserReachesThePage() {
        // With all three granted, no permission fragment is involved and the chooser starts at
        // once.
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.camera";
        camera.activityInfo.name = "com.camera.Capture";
        // A camera activity is registered so the chooser offers a capture intent, and the public
        // Pictures directory is created before the chooser runs.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        List<Uri[]> page = new ArrayList<>();

        assertTrue(chrome.onShowFileChooser(webView, page::add, null));
        // a second file input while the first still waits: the first gets nothing
        assertTrue(chrome.onShowFileChooser(webView, page::add, null));
        // The second call answers the first callback with null before keeping its own, so only one
        // callback waits at a time.
        assertEquals(1, page.size());
        assertNull(page.get(0));

        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult(); // the latest
        // Request code 11 belongs to onShowFileChooser; the openFileChooser path uses 10.
        assertEquals(11, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals("image/*", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Intent capture = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the photo is taken: the result carries no data
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        // With a null result intent, the page gets the URI that was put into the capture intent's
        // EXTRA_OUTPUT, compared here by path.
        assertEquals(photo.getPath(), page.get(1)[0].getPath());
    }

    @Test
    public void severalPickedFilesReachThePage() {
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        List<Uri[]> page = new ArrayList<>();
        Uri first = Uri.parse("content://media/external/images/media/7");
        Uri second = Uri.parse("content://media/external/images/media/8");
        ClipData picked = ClipData.newRawUri("", first);
        picked.addItem(new ClipData.Item(second));
        Intent result = new Intent();
        // The result carries two picks in ClipData and no data URI.
        result.setClipData(picked);

        assertTrue(chrome.onShowFileChooser(webView, page::add, null));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        assertEquals(1, page.size());
        // Both picks reach the page in one callback call, in the clip's order.
        assertArrayEquals(new Uri[]{first, second}, page.get(0));
    }

    @Test
    public void fileChooserAsksForCameraAndStorageFirst() {
        // Without the permissions, onShowFileChooser returns false and the fragment requests all
        // three at once.
        assertFalse(chrome.onShowFileChooser(webView, value -> { }, null));
        assertNotNull(permissionFragment());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);

        // denied while the system may still ask: the reason, whose button asks again
        for (String p : PERMISSIONS) {
            // Allowing the rationale makes the denial below count as one the system may ask again.
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(p, true);
        }
        answerPermissions(PackageManager.PERMISSION_DENIED);
        Dialog rationale = AppDriver.dialog();
        assertTrue(AppDriver.texts(rationale.getWindow().getDecorView()).contains(activity.getString(R.string.permission_photo_request)));
        AppDriver.click(rationale, DialogInterface.BUTTON_POSITIVE);
        // The positive button issued a new request, so the last recorded request object is no
        // longer the first one.
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());

        // all granted: the fragment removes itself
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        answerPermissions(PackageManager.PERMISSION_GRANTED);
        assertNull(permissionFragment());
    }

    @Test
    public void oldWebViewFileInputGetsThePickedImage() {
        List<Uri> page = new ArrayList<>();
        Uri image = Uri.parse("content://media/external/images/media/7");
        // a WebView before Android 5 calls openFileChooser instead of onShowFileChooser
        ((WebChromeHandler) chrome).openFileChooser(page::add, "image/*", "");
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // On this path, the picked image comes back as the result intent's data URI.
        assertEquals(10, chooser.requestCode);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(image));

        ((WebChromeHandler) chrome).openFileChooser(page::add, "image/*", "");
        // A cancelled pick still calls the callback, with null, so the page's input is released.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(image, null), page);
    }

    @Test
    public void returnFromTheSettingsPageRemovesThePermissionFragment() {
        // Without rationale set, the denial below counts as permanent, so the reason's button
        // opens the app details page for a result.
        assertFalse(chrome.onShowFileChooser(webView, value -> { }, null));
        assertNotNull(permissionFragment());
        // denied and never to be asked again: the reason's button opens the app's details page
        answerPermissions(PackageManager.PERMISSION_DENIED);
        AppDriver.click(AppDriver.dialog(), DialogInterface.BUTTON_POSITIVE);
        Intent details = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());

        shadowOf(activity).receiveResult(details, Activity.RESULT_CANCELED, null);
        // Coming back from the details page with RESULT_CANCELED is enough for the fragment to be
        // removed.
        assertNull(permissionFragment());
    }

    @Test
    public void newWindowLinkThatNoAppOpensIsDropped() {
        shadowOf(activity.getApplication()).checkActivities(true);
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        // onCreateWindow puts a child WebView into the transport, and the test reads it back from
        // there.
        assertTrue(chrome.onCreateWindow(webView, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
        WebView child = transport.getWebView();
        // Although nothing resolves the scheme under checkActivities(true), the child's client
        // still consumes the URL, and the failed start does not escape.
        assertTrue(shadowOf(child).getWebViewClient().shouldOverrideUrlLoading(child, "partnerapp://event"));
    }

    @Test
    public void jsAlertAndConfirmAnswerThroughDialogs() {
        List<Boolean> answers = new ArrayList<>();
        JsResult.ResultReceiver page = result -> answers.add(result.getResult());

        assertTrue(chrome.onJsAlert(webView, PAGE, "Saved", new JsResult(page)));
        Dialog alert = AppDriver.dialog();
        // The alert shows the message inside square brackets.
        assertTrue(AppDriver.texts(alert.getWindow().getDecorView()).contains("[Saved]"));
        AppDriver.click(alert, DialogInterface.BUTTON_POSITIVE);
        // The positive button confirms the alert, so the receiver gets true.
        assertEquals(Arrays.asList(true), answers);

        JsResult cancelled = new JsResult(page);
        assertTrue(chrome.onJsConfirm(webView, PAGE, "Delete?", cancelled));
        // The negative button cancels, which adds no entry to answers; the positive button on the
        // second confirm adds the second true.
        AppDriver.click(AppDriver.dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(cancelled).wasCancelled()); // Robolectric's JsResult records cancel() only
        assertTrue(chrome.onJsConfirm(webView, PAGE, "Delete?", new JsResult(page)));
        AppDriver.click(AppDriver.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(true, true), answers);
    }

    @Test
    public void newWindowGoesToAnOutsideAppAndSslErrorShowsTheToast() {
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        assertTrue(chrome.onCreateWindow(webView, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
        WebView child = transport.getWebView();
        // On a new window, a plain https link to another host goes to an outside app with
        // ACTION_VIEW rather than loading in the child.
        assertTrue(shadowOf(child).getWebViewClient().shouldOverrideUrlLoading(child, "https://partner.example/event"));
        Intent outside = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://partner.example/event", outside.getDataString());

        // An untrusted-certificate error, passed with a null handler and no certificate, brings
        // the invalid-certificate toast.
        webView.getNbWebViewClient().onReceivedSslError(webView, null, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, PAGE));
        assertTrue(AppDriver.texts(ShadowToast.getLatestToast().getView()).contains(activity.getString(R.string.toast_error_ssl_cert_invalid)));
    }
}
