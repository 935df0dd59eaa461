/*
 * Completes a JavaScript alert's JsResult only when ConfirmDialog reports CONFIRM. For other
 * results, onResult calls neither confirm nor cancel.
 */
package elmetec.lib.webview;

import android.webkit.JsResult;

import elmetec.lib.common.ConfirmDialog;

final class ConfirmOnlyCallback implements ConfirmDialog.ResultListener {
    private final JsResult result;

    private ConfirmOnlyCallback(JsResult result) {
        this.result = result;
    }

    public static ConfirmDialog.ResultListener create(JsResult result) {
        return new ConfirmOnlyCallback(result);
    }

    @Override
    public void onResult(ConfirmDialog.ButtonResult buttonResult) {
        if (buttonResult == ConfirmDialog.ButtonResult.CONFIRM) {
            this.result.confirm();
        }
    }
}
