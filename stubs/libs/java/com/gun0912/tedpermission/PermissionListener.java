// Stand-in for TedPermission's PermissionListener: only what SugarTrend calls.
package com.gun0912.tedpermission;

import java.util.ArrayList;

/**
 * Told, on the main thread, whether all asked permissions are held or which are not.
 */
public interface PermissionListener {

    void onPermissionGranted();

    void onPermissionDenied(ArrayList<String> deniedPermissions);
}
