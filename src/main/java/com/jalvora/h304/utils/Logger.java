package com.jalvora.h304.utils;

import android.util.Log;

/**
 * Debug log tagged with a class's simple name. setFlag switches all loggers on or off.
 */
public class Logger {

    /**
     * Off until setFlag(true). Shared by every Logger.
     */
    private static boolean flag;

    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger getLogger(Class<?> cls) {
        return new Logger(cls.getSimpleName());
    }

    public static void setFlag(boolean flag) {
        Logger.flag = flag;
    }

    /**
     * String.format runs only while logging is on.
     */
    public void d(String format, Object... args) {
        if (flag) {
            Log.d(tag, String.format(format, args));
        }
    }
}
