/*
 * Picks the runtime permissions the app needs from the Android version, then checks or requests
 * them. Below API 31 the set is storage plus fine location; from API 31 on it is storage plus
 * Bluetooth connect and scan. isPermissionGranted reports whether every permission in the chosen
 * set is held, and checkPermission requests the whole set when any one is missing.
 */
package com.selmetix.pnote.ui;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class Permission {
    /**
     * Passed to requestPermissions; the activity must match it in onRequestPermissionsResult to
     * recognise this request.
     */
    public static final int REQUEST_CODE = 0x5;

    private static final String[] permission31 = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN
    };
    private static final String[] permission = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION

    };

    /**
     * 检查是否开启了权限
     */
    public static boolean isPermissionGranted(Activity activity) {
        // VERSION_CODES.S is API 31, where BLUETOOTH_SCAN and BLUETOOTH_CONNECT take over from
        // location for Bluetooth access.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            for (int i = 0; i < permission.length; i++) {
                int permissionTemp = ContextCompat.checkSelfPermission(activity, permission[i]);
                // Stops at the first permission not granted, so one denial makes the whole check
                // false.
                if (permissionTemp != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        } else {
            for (int i = 0; i < permission31.length; i++) {
                int permissionTemp = ContextCompat.checkSelfPermission(activity, permission31[i]);
                if (permissionTemp != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 检查是否开启了权限,没有的话去请求
     */
    public static boolean checkPermission(Activity activity) {

        if (isPermissionGranted(activity)) {
            return true;
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                ActivityCompat.requestPermissions(activity, permission, REQUEST_CODE);
            } else {
                ActivityCompat.requestPermissions(activity, permission31, REQUEST_CODE);
            }
            // Returns false at once; the user's answer arrives later in the activity's
            // onRequestPermissionsResult with REQUEST_CODE.
            return false;
        }
    }
}
