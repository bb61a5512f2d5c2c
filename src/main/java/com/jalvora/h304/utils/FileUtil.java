package com.jalvora.h304.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class FileUtil {

    /**
     * This app's own package info; null only if the package manager does not know it.
     */
    public static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags 0 asks only for the basic fields, such as versionName and versionCode.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
