/*
 * Shows the permission intro as a full-screen, non-cancelable ButtonDialogFragment. The layout id,
 * positive-button id and request code 100 are passed in its argument bundle. The caller's listener
 * receives the button actions, and the back button cannot dismiss the dialog.
 */
package com.elmetec.v1.nbkorea.dialog;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.elmetec.v1.nbkorea.R;

import elmetec.lib.common.ButtonDialogFragment;

public class PermissionDialogHelper {

    public static void showPermissionDialog(ButtonDialogFragment.ActionListener listener,
                                            FragmentManager fm) {
        ButtonDialogFragment dialog = new ButtonDialogFragment();
        dialog.setListener(listener);
        dialog.setFullScreen(true);
        Bundle args = new Bundle();
        args.putInt("LAYOUT_ID", R.layout.intro_permission);
        args.putInt("POSITIVE_ID", R.id.per_confirm);
        args.putInt("REQUEST_CODE", 100);
        dialog.setArguments(args);
        dialog.setCancelable(false);
        dialog.show(fm, "CustomDialog");
    }
}
