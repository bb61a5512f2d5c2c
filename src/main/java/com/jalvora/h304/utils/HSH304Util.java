package com.jalvora.h304.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.jalvora.h304.bean.DeviceInfo;
import com.jalvora.h304.constants.FileConstants;
import com.jalvora.h304.filesmodel.HSApplication;
import com.jalvora.h304.network.HSH304OKHttps;
import com.jalvora.h304.network.response.GsonResponseHandler;

import java.util.HashMap;
import java.util.Map;

public class HSH304Util {

    /**
     * True when the phone's active network is a connected Wi-Fi one.
     */
    public static boolean isWifiConnnected(Context context) {
        // The application context is used, so the service holds no activity.
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A null info means no active network. Wi-Fi that is still connecting counts as not
        // connected.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected();
    }

    /**
     * True when the stored device firmware "h304v" is at least version. Nothing stored counts as
     * older.
     */
    public static boolean isH100NewVersion(Context context, String version) {
        // Empty when nothing is stored. The catch below turns any comparison error into "older".
        String h304v = (String) SharedPreferencesUtil.getH304Param(context, "h304v", "");
        try {
            return ToolUtils.compareVersion(h304v, version) >= 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Firmware from H304_PERMISSION_STANDARD_FIRMWARE_VERSION on is reached through the Zenvivio
     * tunnel; older firmware through TUTK.
     */
    public static boolean isZenviVioSupport() {
        return isH100NewVersion(HSApplication.getInstance(), FileConstants.H304_PERMISSION_STANDARD_FIRMWARE_VERSION);
    }

    /**
     * Asks the device for its info through the saved gateway, and tells the handler, if any,
     * ZENVIVIO_SEARCH_SUCCESS when it answers or ZENVIVIO_SEARCH_FAIL when it does not.
     */
    public static void checkOutVisit(Context context, final Handler handler) {
        String saveGateway = (String) SharedPreferencesUtil.getH304Param(context, "saveGateway", "");
        Map<String, String> params = new HashMap<>();
        params.put("action", "get_dev_info");
        // HSH304OKHttps calls back on the main thread, so the handler messages are sent from
        // there.
        HSH304OKHttps.getInstance().get(context, saveGateway + FileConstants.H304_GET_DEVICE_INFO, params, new GsonResponseHandler<DeviceInfo>() {
            @Override
            public void onSuccess(int statusCode, DeviceInfo deviceInfo) {
                if (handler != null) {
                    // A body that is empty or just null parses to null and is reported as a
                    // failure.
                    handler.sendEmptyMessage(deviceInfo != null ? FileConstants.ZENVIVIO_SEARCH_SUCCESS : FileConstants.ZENVIVIO_SEARCH_FAIL);
                }
            }

            @Override
            public void onFailure(int statusCode, String error) {
                if (handler != null) {
                    handler.sendEmptyMessage(FileConstants.ZENVIVIO_SEARCH_FAIL);
                }
            }
        });
    }
}
