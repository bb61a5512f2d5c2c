// A small stand-in for the lib_zxing QR capture library, written for this project from its callers.
package com.uuzuche.lib_zxing.activity;

import android.content.Context;
import android.util.DisplayMetrics;

public class ZXingLibrary {
    /** Screen size in pixels, kept for the capture view. */
    public static int screenWidth;
    public static int screenHeight;

    public static void initDisplayOpinion(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }
}
