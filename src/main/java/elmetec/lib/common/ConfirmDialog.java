/*
 * Wraps one AlertDialog.Builder, made in the constructor with a title and no cancel, and shows
 * dialogs from it. Each show call stores the ResultListener and DialogType, adds the buttons that
 * type needs, sets the message and shows. Clicks map back to a ButtonResult: the positive button
 * gives CONFIRM or YES, the negative gives CANCEL or NO.
 */
package elmetec.lib.common;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.lib.R;

/**
 * AlertDialog, 버튼 구성은 DialogType으로 지정
 */

public class ConfirmDialog {
    private Activity activity;
    private AlertDialog.Builder builder;
    /**
     * Read at click time by both listeners, so the most recent show call decides what they report.
     */
    private DialogType buttonType;
    private ResultListener listener;

    public enum DialogType {
        CONFIRM, CONFIRM_CANCEL, YES_NO
    }

    public enum ButtonResult {
        CONFIRM, CANCEL, YES, NO
    }

    public interface ResultListener {
        void onResult(ButtonResult button);
    }

    public ConfirmDialog(Activity activity, String title) {
        this.activity = activity;
        if (activity == null) {
            return;
        }

        builder = new AlertDialog.Builder(activity);
        builder.setTitle(title != null ? title : "");
        // Back cannot close the dialog, so it closes only through a button.
        builder.setCancelable(false);
    }

    private DialogInterface.OnClickListener positiveListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With a null listener a click only closes the dialog.
                if (listener == null) {
                    return;
                }

                // CONFIRM and CONFIRM_CANCEL share the confirm button, so both report CONFIRM.
                if (buttonType == DialogType.CONFIRM || buttonType == DialogType.CONFIRM_CANCEL) {
                    listener.onResult(ButtonResult.CONFIRM);
                } else if (buttonType == DialogType.YES_NO) {
                    listener.onResult(ButtonResult.YES);
                }
            }
        };
    }

    private DialogInterface.OnClickListener negativeListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener == null) {
                    return;
                }

                // CONFIRM adds no negative button; only the two-button types report from here.
                if (buttonType == DialogType.CONFIRM_CANCEL) {
                    listener.onResult(ButtonResult.CANCEL);
                } else if (buttonType == DialogType.YES_NO) {
                    listener.onResult(ButtonResult.NO);
                }
            }
        };
    }

    public void showWithId(DialogType type, ResultListener listener, int messageId) {
        // Resolves the string resource, then behaves exactly like show.
        String message = activity.getResources().getString(messageId);
        show(type, listener, message);
    }

    public void show(DialogType type, ResultListener listener, String message) {
        this.listener = listener;
        this.buttonType = type;
        // Example: YES_NO labels the buttons yes and no, and clicking no reports ButtonResult.NO.
        switch (type) {
            case CONFIRM:
                builder.setPositiveButton(R.string.confirm, positiveListener());
                break;
            case CONFIRM_CANCEL:
                builder.setPositiveButton(R.string.confirm, positiveListener());
                builder.setNegativeButton(R.string.cancel, negativeListener());
                break;
            case YES_NO:
                builder.setPositiveButton(R.string.yes, positiveListener());
                builder.setNegativeButton(R.string.no, negativeListener());
                break;
        }

        builder.setMessage(message);
        builder.show();
    }
}
