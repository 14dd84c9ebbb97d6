package com.weldevex.dyutils.permission;

import android.content.pm.PackageManager;

import com.weldevex.engine.DYEngine;

public class DYPermissionHelper {

    /**
     * True when the app holds the permission, e.g. Manifest.permission.ACCESS_NETWORK_STATE.
     */
    public static boolean permissionExist(String permission) {
        return DYEngine.getContext().checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
