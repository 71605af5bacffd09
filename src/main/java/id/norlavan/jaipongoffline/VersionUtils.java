package id.norlavan.jaipongoffline;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Reads the app's version from its package.
 */
public final class VersionUtils {

    private VersionUtils() {
    }

    /**
     * The versionName of the app's package, or "" when the package has none.
     */
    public static String getVersionName(Context context) {
        try {
            // Flags 0: only the basic package info is needed.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return (info.versionName != null) ? info.versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
