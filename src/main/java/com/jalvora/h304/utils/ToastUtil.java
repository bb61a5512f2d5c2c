package com.jalvora.h304.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Toasts through the context given to init. Unless init asked for toasts to queue, a new toast
 * replaces the one still showing.
 */
public class ToastUtil {

    private static Context context;
    private static boolean queue;
    private static Toast toast;

    /**
     * Must run before any show. The context is held in a static field for the app's life.
     */
    public static void init(Context context, boolean queue) {
        ToastUtil.context = context;
        ToastUtil.queue = queue;
    }

    public static void showLongToast(int resId) {
        show(context.getString(resId), Toast.LENGTH_LONG);
    }

    public static void showShortToast(String text) {
        show(text, Toast.LENGTH_SHORT);
    }

    private static void show(String text, int duration) {
        // Cancelling the last toast lets the new text show at once instead of after it.
        if (!queue && toast != null) {
            toast.cancel();
        }
        // Holds only the latest toast, the one the next call may cancel.
        toast = Toast.makeText(context, text, duration);
        toast.show();
    }
}
