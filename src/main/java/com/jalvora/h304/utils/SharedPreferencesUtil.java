package com.jalvora.h304.utils;

import android.content.Context;

/**
 * The device's stored state. Typed by the value's class, as JalvoraSharedPreference.getParam and
 * setParam are, and kept in the same file.
 */
public class SharedPreferencesUtil {

    public static void setH304Param(Context context, String key, Object object) {
        JalvoraSharedPreference.setParam(context, key, object);
    }

    /**
     * The default also picks the type read. Callers cast the result to that type, e.g. "" for a
     * String.
     */
    public static Object getH304Param(Context context, String key, Object defaultObject) {
        return JalvoraSharedPreference.getParam(context, key, defaultObject);
    }
}
