/*
 * Checks runtime permissions through ContextCompat, stopping at the first one not granted.
 */
package com.jalvora.h304.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class PermissionUtil {

    /**
     * True only when every one of the permissions is granted.
     */
    public static boolean hasPermission(Activity activity, String[] permissions) {
        // An empty array yields true, because the loop never runs.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
