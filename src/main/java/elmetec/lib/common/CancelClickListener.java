/*
 * Cancel-button handler for the permission rationale dialog: it cancels the dialog, then removes
 * the owning PermissionFragment.
 */
package elmetec.lib.common;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {
    private final PermissionFragment permissionFragment;

    private CancelClickListener(PermissionFragment permissionFragment) {
        this.permissionFragment = permissionFragment;
    }

    /**
     * Static factory; the constructor is private, so instances come only from here.
     */
    public static DialogInterface.OnClickListener create(PermissionFragment permissionFragment) {
        return new CancelClickListener(permissionFragment);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        permissionFragment.dismissSelf();
    }
}
