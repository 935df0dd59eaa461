/*
 * Positive-button handler for the rationale dialog that asks the system again for the permissions
 * still pending in the fragment.
 */
package elmetec.lib.common;

import android.content.DialogInterface;

final class RetryClickListener implements DialogInterface.OnClickListener {
    private final PermissionFragment permissionFragment;

    private RetryClickListener(PermissionFragment permissionFragment) {
        this.permissionFragment = permissionFragment;
    }

    /**
     * Static factory; the private constructor makes this the only way to create one.
     */
    public static DialogInterface.OnClickListener create(PermissionFragment permissionFragment) {
        return new RetryClickListener(permissionFragment);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // 권한 재요청
        permissionFragment.requestPending();
    }
}
