/*
 * Reports a permission as held only when the app's manifest requests it, with the name compared
 * case-insensitively, and PackageManager also reports it granted for this package.
 */
package com.calrovia.android.ble.core.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.annimon.stream.Optional;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;

/**
 * @description 权限相关工具
 */
public class PermissionUtil {
    
    /**
     * 检查是否给了权限
     *
     * @param context
     * @param permission
     * @return
     */
    public static boolean checkPermission( Context context, String permission ) {
        try {
            // A null context, package manager, package name or permission gives false instead of
            // an exception.
            if ( context == null
                    || context.getPackageManager( ) == null
                    || context.getPackageName( ) == null
                    || permission == null ) {
                return false;
            }
            final PackageManager packageManager = context.getPackageManager( );
            final PackageInfo packageInfo = packageManager.getPackageInfo( context.getPackageName( ),
                                                                           PackageManager.GET_PERMISSIONS );
            final String[] permissions = packageInfo.requestedPermissions;
            // An app that requests no permissions returns false without asking PackageManager
            // about grants.
            if ( permissions == null || permissions.length == 0 ) {
                return false;
            }
            for ( final String perm : permissions ) {
                if ( permission.equalsIgnoreCase( perm )
                        && packageManager.checkPermission( perm, context.getPackageName( ) )
                        == PackageManager.PERMISSION_GRANTED ) {
                    return true;
                }
            }
            return false;
        } catch ( final PackageManager.NameNotFoundException e ) {
            Log.e( EventType.NOR, Optional.ofNullable( e.getMessage( ) ).orElse( "NPE" ) );
            return false;
        }
    }
}
