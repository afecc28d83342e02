/*
 * Reports whether the app both declares a permission and holds it. The name is looked up among the
 * package's requested permissions, ignoring case, and only a declared match is then checked
 * against the package manager.
 */
package com.calrovia.android.ble.core.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.annimon.stream.Optional;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;

public class PermissionUtils {
    /**
     * 检查指定的权限(字符串的权限名)
     *
     * @param permission 权限名，如android.Manifest.permission.ACCESS_COARSE_LOCATION
     */
    public static boolean checkPermission(Context context, String permission) {
        try {
            if (context == null || context.getPackageManager() == null || context.getPackageName() == null || permission == null) {
                return false;
            }
            PackageManager pmmg = context.getPackageManager();
            PackageInfo pi = pmmg.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] permissions = pi.requestedPermissions;

            if (permissions == null || permissions.length == 0) {
                return false;
            }

            for (String prem : permissions) {
                // The match ignores case, but the grant check uses the declared spelling, so
                // "android.permission.camera" is checked as the manifest's own name.
                if (!permission.equalsIgnoreCase(prem)) continue;
                if (pmmg.checkPermission(prem, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(EventType.NOR,Optional.ofNullable(e.getMessage()).orElse("NPE"));
        }
        // Null arguments, no declared match, a denied grant or a missing package (logged above)
        // all end here with false.
        return false;
    }
}
