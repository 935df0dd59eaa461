/*
 * Positive-button handler that opens this app's system details screen so the user can grant
 * permissions there; it starts the screen through the fragment with request code 1, which
 * PermissionFragment.onActivityResult uses to remove itself.
 */
package elmetec.lib.common;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

final class SettingsClickListener implements DialogInterface.OnClickListener {
    private final PermissionFragment permissionFragment;

    private SettingsClickListener(PermissionFragment permissionFragment) {
        this.permissionFragment = permissionFragment;
    }

    public static DialogInterface.OnClickListener create(PermissionFragment permissionFragment) {
        return new SettingsClickListener(permissionFragment);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings screen out of the back stack and
        // the recents list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.setData(Uri.fromParts("package", permissionFragment.activity.getPackageName(), null));
        permissionFragment.startActivityForResult(intent, 1);
    }
}
