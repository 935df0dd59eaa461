/*
 * A dialog result listener that reopens a BrowserUrlHandler's stored url through openInBrowser
 * when the user confirms. The create factory stands in for the private constructor.
 */
package elmetec.lib.webview.urlhandler;

import android.content.Context;
import android.net.Uri;

import elmetec.lib.common.ConfirmDialog;

final class ConfirmCallback implements ConfirmDialog.ResultListener {
    private final BrowserUrlHandler browser;
    private final Context context;

    private ConfirmCallback(BrowserUrlHandler browser, Context context) {
        this.browser = browser;
        this.context = context;
    }

    public static ConfirmDialog.ResultListener create(BrowserUrlHandler browser, Context context) {
        return new ConfirmCallback(browser, context);
    }

    @Override
    public void onResult(ConfirmDialog.ButtonResult buttonResult) {
        // Any result other than CONFIRM does nothing.
        if (buttonResult == ConfirmDialog.ButtonResult.CONFIRM) {
            // Uses the url stored in the handler at construction, not the URL last routed.
            browser.openInBrowser(this.context, Uri.parse(browser.url));
        }
    }
}
