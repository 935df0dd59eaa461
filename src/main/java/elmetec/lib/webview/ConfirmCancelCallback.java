/*
 * Answers a JavaScript confirm from a ConfirmDialog. CONFIRM resolves the JsResult as true, and
 * any other button cancels it, so the page always gets an answer.
 */
package elmetec.lib.webview;

import android.webkit.JsResult;

import elmetec.lib.common.ConfirmDialog;

final class ConfirmCancelCallback implements ConfirmDialog.ResultListener {
    private final JsResult result;

    private ConfirmCancelCallback(JsResult result) {
        this.result = result;
    }

    public static ConfirmDialog.ResultListener create(JsResult result) {
        return new ConfirmCancelCallback(result);
    }

    @Override
    public void onResult(ConfirmDialog.ButtonResult buttonResult) {
        if (buttonResult == ConfirmDialog.ButtonResult.CONFIRM) {
            this.result.confirm();
        } else {
            this.result.cancel();
        }
    }
}
