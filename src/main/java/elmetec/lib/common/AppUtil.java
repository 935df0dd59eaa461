/*
 * Static helpers that read the app's own package data: version name, version code, and the
 * launcher activity's class name.
 */
package elmetec.lib.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class AppUtil {
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty string, not null, when the package cannot be found.
            return "";
        }
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // 0 when the package cannot be found.
            return 0;
        }
    }

    /**
     * Class name of the launcher activity, which badge broadcasts name.
     */
    public static String getLauncherClassName(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // null when the package has no launch intent or that intent names no component.
        return (intent == null || intent.getComponent() == null) ? null : intent.getComponent().getClassName();
    }
}
