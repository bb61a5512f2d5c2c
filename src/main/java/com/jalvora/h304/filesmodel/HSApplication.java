/*
 * Application object that sets up process-wide state. On creation it stores itself and its context
 * in static fields, records the screen size, and initialises logging, QR scanning and toast
 * helpers. It also holds static connection flags and the running heartbeat service, which
 * HeartbeatService writes and reads. When the configuration changes to a plain English or Chinese
 * locale, it restarts the launch activity. MultiDex is installed in attachBaseContext, before
 * onCreate runs.
 */
package com.jalvora.h304.filesmodel;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Environment;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.jalvora.h304.utils.Logger;
import com.jalvora.h304.utils.ToastUtil;
import com.socks.library.KLog;
import com.uuzuche.lib_zxing.activity.ZXingLibrary;

import java.util.Locale;

public class HSApplication extends MultiDexApplication {

    /**
     * Set in onCreate, so it is null for any code that runs before the application has been
     * created.
     */
    public static Context mContext;
    private static HSApplication instance;
    /**
     * Read once in onCreate from the display metrics, so these hold the size for the orientation
     * at start-up.
     */
    public static int screenWidth = 0; //屏幕宽
    public static int screenHeight = 0;//屏幕的高
    /**
     * HeartbeatService sends heartbeats only when this equals "sadp", and in that mode it starts
     * no reconnect on offline events.
     */
    public static String CONNECT_MODE;
    //是否需要重新取token
    public static boolean isNeedRefreshToken = true;
    public static String uuid_key;

    /**
     * Written by HeartbeatService's reconnect handler: true after an SADP success, or after a
     * remote reconnect while the phone is on Wi-Fi.
     */
    public static boolean bH304ConnectedIsWifi = false;//判断H304是否在当前wifi网关下
    public static boolean isH304SearchFinished = false;//H304是否搜索结束

    /**
     * Built when the class loads, from the external storage root plus a fixed relative path.
     */
    public static String UUID_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/histor/.uuid/.uuid.txt";


    /**
     * 心跳服务
     */
    private static HeartbeatService heartbeatService;

    public static HeartbeatService getheartbeatService() {
        return heartbeatService;
    }

    public static void setheartbeatService(HeartbeatService heartbeatService) {
        HSApplication.heartbeatService = heartbeatService;
    }

    @Override
    public void onCreate() {
        mContext = this;
        instance = this;
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        Logger.setFlag(false);
        super.onCreate();
        //二维码
        ZXingLibrary.initDisplayOpinion(this);
        //log
        KLog.init(false);
        //初始化toast
        ToastUtil.init(mContext, false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The locales are compared with equals (the configuration holds copies, never the
        // constants), so only plain ENGLISH or CHINESE match, not variants such as en_US.
        if (Locale.ENGLISH.equals(newConfig.locale) || Locale.CHINESE.equals(newConfig.locale)) {
            // Relaunches the app's launch activity with CLEAR_TOP, so activities above an existing
            // instance of it are finished and the screen is shown again under the new locale.
            Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(intent);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so that classes in secondary dex files
        // can be loaded from onCreate onward.
        MultiDex.install(base);
    }

    /**
     * Returns null until onCreate has run.
     */
    public static HSApplication getInstance() {
        return instance;
    }

}
