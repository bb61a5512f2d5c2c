// A small stand-in for the lib_zxing QR capture library, written for this project from its callers.
package com.uuzuche.lib_zxing.activity;

import android.content.Context;

public class ZXingLibrary {
    /** The stand-in's capture view is HSCaptureActivity's own, so there is nothing to set up. */
    public static void initDisplayOpinion(Context context) {
    }
}
