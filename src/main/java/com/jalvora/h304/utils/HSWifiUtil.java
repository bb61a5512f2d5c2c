/*
 * Keeps a context so callers can ask whether Wi-Fi is connected through HSH304Util.
 */
package com.jalvora.h304.utils;

import android.content.Context;

public class HSWifiUtil {

    private Context context;

    public HSWifiUtil(Context context) {
        this.context = context;
    }

    public boolean isConnectWifi() {
        return HSH304Util.isWifiConnnected(context);
    }
}
