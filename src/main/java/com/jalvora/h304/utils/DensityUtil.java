package com.jalvora.h304.utils;

import android.content.Context;

public class DensityUtil {

    /**
     * dp to the nearest whole pixel count on this screen.
     */
    public static int dip2px(Context context, float dpValue) {
        // Adding 0.5 rounds to nearest: 10dp at density 2.75 is 27.5, which becomes 28.
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
