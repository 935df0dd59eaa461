/*
 * Shows a dialog whose layout, button view ids, message view id, message text, request code and
 * finish flag all come from the fragment arguments read in onCreateDialog. Clicks on the positive
 * or negative button are passed, with that request code, to an ActionListener. onStart stretches
 * the window to the whole screen when setFullScreen(true) was called earlier, and onDismiss
 * finishes the host activity when the FINISH argument is true.
 */
package elmetec.lib.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class ButtonDialogFragment extends DialogFragment {

    private Dialog dialog;
    private int layoutId = -1;
    private int positiveId = -1;
    private int negativeId = -1;
    private int messageId = -1;

    private String message;
    private TextView messageView;
    private ActionListener listener;

    private boolean fullScreen;
    private boolean finishOnDismiss;
    private int requestCode;

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        try {
            // When the host activity implements ActionListener it replaces any listener given to
            // setListener; otherwise the cast throws before the assignment and that earlier
            // listener stays.
            listener = (ActionListener) getActivity();
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

        // 스타일 변경 및 layout 설정
        dialog = new Dialog(getActivity());
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // requestFeature has to come before setContentView below, or the window throws.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setStyle(STYLE_NORMAL, android.R.style.Theme);

        // Absent keys read as 0, or false for FINISH, not the -1 field defaults.
        layoutId = getArguments().getInt("LAYOUT_ID");
        positiveId = getArguments().getInt("POSITIVE_ID");
        negativeId = getArguments().getInt("NEGATIVE_ID");
        messageId = getArguments().getInt("MESSAGE_ID");
        finishOnDismiss = getArguments().getBoolean("FINISH");
        requestCode = getArguments().getInt("REQUEST_CODE");

        ViewGroup alertView;
        try {
            // Any exception while inflating or looking up views, such as a bad layout id, makes
            // this method return null.
            alertView = (ViewGroup) dialog.getLayoutInflater().inflate(layoutId, null);
            Button negativeButton = (Button) alertView.findViewById(negativeId);
            Button positiveButton = (Button) alertView.findViewById(positiveId);
            messageView = (TextView) alertView.findViewById(messageId);

            // Ids not found in the layout give null views, which are left without a click
            // listener.
            if (negativeButton != null) {
                negativeButton.setOnClickListener(negativeClick);
            }

            if (positiveButton != null) {
                positiveButton.setOnClickListener(positiveClick);
            }
            if (messageView != null) {
                message = getArguments().getString("MESSAGE");
                messageView.setText(message != null ? message : "");
            }
        } catch(Exception ex) {
            return null;
        }

        dialog.setContentView(alertView);

        return dialog;
    }

    View.OnClickListener positiveClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Nothing here dismisses the dialog; the receiver gets this fragment so it can dismiss
            // it.
            listener.onPositive(ButtonDialogFragment.this, requestCode);
        }
    };

    View.OnClickListener negativeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            listener.onNegative(ButtonDialogFragment.this, requestCode);
        }
    };

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // getActivity is null once the fragment is detached, so finishing is skipped then.
        if(finishOnDismiss == true && getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            if (fullScreen == true) {
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            }

            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * requestCode is the REQUEST_CODE argument, letting one receiver tell several dialogs apart.
     */
    public interface ActionListener {
        public void onPositive(DialogFragment dialog, int requestCode);

        public void onNegative(DialogFragment dialog, int requestCode);
    }
}
