/*
 * Background service that polls the device while the user is logged in and reconnects it when the
 * link drops. A worker thread started in onCreate waits while the user is logged out or the
 * service is suspended; otherwise it sends a heartbeat POST every minute in SADP mode. The reply
 * sets the saved online flag and opens the event connection, or posts offline or token-invalid
 * strings on EventBus. The service receives its own offline posts and, outside SADP mode, starts a
 * Handler-driven search that tries SADP first and then a remote route. suspend and resume gate the
 * thread, and onDestroy stops it and drops queued reconnect steps.
 */
package com.jalvora.h304.filesmodel;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.jalvora.h304.connect.H304AllEventDetector;
import com.jalvora.h304.connect.ZenvivioConnect;
import com.jalvora.h304.connect.SadpConnect;
import com.jalvora.h304.connect.TutkConnect;
import com.jalvora.h304.constants.ConnectConstants;
import com.jalvora.h304.constants.FileConstants;
import com.jalvora.h304.network.HSTokenInterceptor;
import com.jalvora.h304.utils.HSH304Util;
import com.jalvora.h304.utils.SharedPreferencesUtil;
import com.jalvora.h304.utils.ToolUtils;
import com.socks.library.KLog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * 心跳服务
 */
public class HeartbeatService extends Service implements Runnable {

    /**
     * The worker reads this only at its wait check, so a suspend that comes during a sleep or a
     * request takes effect after that cycle.
     */
    public boolean suspendFlag = false;//用来暂停线程标识
    private static final String tag = "zyq";

    private Thread mThread;//用来被中断的线程
    private OkHttpClient client;
    /**
     * Counts failed attempts of the current heartbeat; run resets it to 0 before each send, and
     * sendHeartbeatPackage retries while it is below 2.
     */
    private int retryNum = 0;
    /**
     * Cleared in onDestroy; the handler checks it before scheduling another round after a failed
     * remote search.
     */
    public boolean isRunning = false;        //服务是否运行
    /**
     * Set when a round starts and cleared only on a success, so it stays true across failed rounds
     * and offline events then queue no extra round; onDestroy also uses it to stop an SADP search.
     */
    public boolean isReconnecting = false;//是否已经启动了重连
    /**
     * Set by an SADP success so that the SADP_SEARCH_FAIL message queued 3s earlier does nothing
     * when it arrives.
     */
    private boolean isSadpSuccess = false;//sadp是否搜索成功
    /**
     * The worker sleeps this long after each cycle, whether or not it sent a heartbeat, so
     * heartbeats are at least 60s plus the request time apart.
     */
    public static final int SUSPEND_TIME_MILLISECONDS = 60 * 1000;//心跳间隔:1min
    public static final int RECONNECT_TIME_MILLISECONDS = 10 * 1000;//重连间隔:10s

    /**
     * This Handler runs the reconnect state machine. RECONNECT_SEARCH starts an SADP search and
     * queues SADP_SEARCH_FAIL after 3s. If SADP has succeeded by then, the fail message is
     * ignored. Otherwise the Zenvivio or TUTK search runs, and any failure there retries after 10s
     * while the service runs.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                //sadp搜索成功
                case FileConstants.SADP_SEARCH_SUCCESS:
                    // The pending SADP_SEARCH_FAIL stays in the queue; this flag makes it return
                    // early.
                    isSadpSuccess = true;
                    isReconnecting = false;
                    KLog.e("lvjinhui", "sadp搜索成功");
                    HSApplication.bH304ConnectedIsWifi = true;
                    break;
                case FileConstants.ZENVIVIO_SEARCH_SUCCESS:
                case FileConstants.TUTK_SEARCH_SUCCESS:
                    //网关断线重连成功
                    isReconnecting = false;
                    // After a remote reconnect, the device counts as on the current Wi-Fi only if
                    // the phone is on Wi-Fi at that moment.
                    if (HSH304Util.isWifiConnnected(HSApplication.getInstance())) {
                        HSApplication.bH304ConnectedIsWifi = true;
                    } else {
                        HSApplication.bH304ConnectedIsWifi = false;
                    }
                    break;
                case FileConstants.ZENVIVIO_SEARCH_FAIL:
                case FileConstants.TUTK_SEARCH_FAIL:
                    //网关断线重连失败
                    KLog.e("lvjinhui", "间隔10s继续重连");
                    // A search that fails after the service was destroyed starts no new round.
                    if (isRunning) {
                        handler.sendEmptyMessageDelayed(FileConstants.RECONNECT_SEARCH, RECONNECT_TIME_MILLISECONDS);//10s后继续重连
                    }
                    break;
                case FileConstants.SADP_SEARCH_FAIL:
                    if (isSadpSuccess) {
                        return;
                    }
                    isSadpSuccess = false;
                    KLog.e("lvjinhui", "sadp搜索失败");
                    //停止sadp搜索
                    SadpConnect.getInstance().stopSadp();
                    //orbweb是否支持,判断是否要走orbweb连接
                    boolean isZenviVioSupport = HSH304Util.isZenviVioSupport();
                    // Chooses the remote route, Zenvivio when supported and TUTK otherwise; both
                    // are given this handler, whose fail cases schedule the next round.
                    if (!isZenviVioSupport) {
                        //不支持orbweb，广域网搜索
                        TutkConnect.getInstance(handler).searchDeviceByTutk();
                    } else {
                        ZenvivioConnect.startConnect(HSApplication.mContext, handler);
                    }
                    break;

                case FileConstants.RECONNECT_SEARCH:
                    isReconnecting = true;
                    // Clearing the flag keeps a success from an earlier round from muting this
                    // round's fail step. Example: if SADP answers at 1s, the flag is set and the
                    // fail message at 3s returns; if there is no answer by 3s, the remote search
                    // runs.
                    isSadpSuccess = false;
                    KLog.e("lvjinhui", "开始重新搜索");
                    //开始搜索sadp
                    SadpConnect.getInstance().searchDeviceBySadp(HSApplication.getInstance(), handler);
                    //3s后进行orbweb或者广域网搜索，根据sadp是否搜索成功判断
                    handler.sendEmptyMessageDelayed(FileConstants.SADP_SEARCH_FAIL, 3000);
                    break;
                default:
                    break;
            }
        }
    };


    @Subscribe
    @Override
    public void onCreate() {
        super.onCreate();
        // isRunning is set before the worker starts, so the handler sees a running service from
        // the start.
        isRunning = true;
        // Registering lets onMainThread receive the online and offline strings, including the ones
        // this service posts itself.
        EventBus.getDefault().register(this);
        // The thread runs run() on this object, so its wait shares this instance's monitor with
        // resume's notify.
        mThread = new Thread(this);
        mThread.start();

        HSApplication.setheartbeatService(this);
        KLog.e("lvjinhui", "心跳开始");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void run() {
        try {
            //检测登录状态
            for (; ; ) {
                // The login flag is read again each time resume() wakes the thread, so a user who
                // logged in meanwhile gets the heartbeat.
                boolean hasLogin = (boolean) SharedPreferencesUtil.getH304Param(HSApplication.getInstance(), "isLogin", false);
                synchronized (this) {
                    //未登录或心跳暂停时等待唤醒
                    while (!hasLogin || (suspendFlag && hasLogin)) {
                        wait();
                        hasLogin = (boolean) SharedPreferencesUtil.getH304Param(HSApplication.getInstance(), "isLogin", false);
                    }
                }

                // Outside SADP mode nothing is sent; the loop pauses all the same before it
                // checks the mode again.
                if ("sadp".equals(HSApplication.CONNECT_MODE)) {
                    retryNum = 0;//重试次数
                    KLog.d("lvjinhui", "发送心跳包");
                    sendHeartbeatPackage();
                }
                // An interrupt from stop during this sleep or during wait throws
                // InterruptedException, which ends the thread.
                Thread.sleep(SUSPEND_TIME_MILLISECONDS);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 请求心跳包
     */
    private void sendHeartbeatPackage() {
        String token = ToolUtils.getH304Token();
        String saveGateway = (String) SharedPreferencesUtil.getH304Param(HSApplication.getInstance(), "saveGateway", "");
        String method = "&action=upload_speed_test&time=0";
        // Example: gateway G and token T give G +
        // "/rest/1.1/config?access_token=T&action=upload_speed_test&time=0", and time is also sent
        // in the JSON body.
        String url = saveGateway + FileConstants.NEWCONFIG + "?access_token=" + token + method;
        // With no saved gateway or token, the cycle sends nothing and leaves the online flag
        // unchanged.
        if (ToolUtils.isEmpty(saveGateway) || ToolUtils.isEmpty(token)) return;
        Map<String,String> params = new HashMap<>();
        params.put("time","0");
        Gson gson = new Gson();
        String jsonBody = gson.toJson(params);
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(mediaType, jsonBody);

        // Each attempt builds a new client with 10s connect and read timeouts, so one attempt can
        // hold the worker for about 20s.
        client = new OkHttpClient.Builder().addInterceptor(new HSTokenInterceptor(2))
                .connectTimeout(10000, TimeUnit.MILLISECONDS)
                .readTimeout(10000, TimeUnit.MILLISECONDS)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        Response response;
        try {
            response = client.newCall(request).execute();
            KLog.i(tag, "心跳请求返回");
            if (response.isSuccessful()) {
                String result = response.body().string();
                JSONObject jsonObject = new JSONObject(result);
                // In a successful reply, a "-1004" code means the token is not accepted:
                // TOKEN_INVALID is posted and the online flag is left as it was.
                if (jsonObject.has("code") && jsonObject.getString("code").equals("-1004")) {//token失效
                    EventBus.getDefault().post(ConnectConstants.TOKEN_INVALID);
                    KLog.i(tag, "TOKEN失活");
                    return;
                }
                // Any other successful reply marks the device online and opens the event
                // connection.
                SharedPreferencesUtil.setH304Param(HSApplication.getInstance(), "isOnline", true);
                startEventDetector();
            } else {
                // A non-successful HTTP status counts as offline at once, with no retry.
                EventBus.getDefault().post(ConnectConstants.H304_OFFLINE);
                SharedPreferencesUtil.setH304Param(HSApplication.getInstance(), "isOnline", false);
            }
            if (response != null) {
                response.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Exceptions such as a network failure, a timeout or unreadable JSON retry by
            // recursion: retryNum goes 0→1→2, so after three failed attempts H304_OFFLINE is
            // posted.
            if (retryNum < 2) {
                retryNum++;
                KLog.e("lvjihui", "重试次数" + retryNum);
                sendHeartbeatPackage();
            } else {
                EventBus.getDefault().post(ConnectConstants.H304_OFFLINE);
                SharedPreferencesUtil.setH304Param(HSApplication.getInstance(), "isOnline", false);
            }
        }
    }


    /**
     * 设备在线时打开事件长连接
     */
    private void startEventDetector() {
        // Called on each online heartbeat and each H304_ONLINE event; onMainThread calls
        // disconnect when the device goes offline.
        H304AllEventDetector.init(HSApplication.getInstance());
        H304AllEventDetector.connect();
    }

    /**
     * 暂停线程
     */
    public void suspend() {
        // No notify is sent; the worker sees the flag only at its next check, after its current
        // sleep.
        suspendFlag = true;
        KLog.e("lvjinhui", "暂停心跳");
    }

    /**
     * 唤醒线程
     */
    public synchronized void resume() {
        // resume must be synchronized because notify needs this object's monitor, the one run
        // waits on; without it notify throws IllegalMonitorStateException.
        suspendFlag = false;
        notify();
        KLog.e("lvjinhui", "唤醒心跳");
    }

    /**
     * 停止线程
     */
    public void stop() {
        // The interrupt ends run through InterruptedException; setting the field to null makes a
        // second call do nothing, and no new thread is started here.
        if (mThread != null) {
            mThread.interrupt();
            mThread = null;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainThread(String message) {
        // This runs on the main thread, which the handler also uses, so the isReconnecting check
        // does not interleave with handler steps. In SADP mode an offline event only marks the
        // device offline and closes the event connection, and the heartbeat goes on.
        if (ConnectConstants.H304_OFFLINE.equals(message)) {
            SharedPreferencesUtil.setH304Param(HSApplication.getInstance(), "isOnline", false);
            H304AllEventDetector.disconnect();
            //已经在重连的时候，不进行触发重连
            if (!isReconnecting && !"sadp".equals(HSApplication.CONNECT_MODE)) {
                KLog.e("lvjinhui", "触发重新连接");
                handler.sendEmptyMessage(FileConstants.RECONNECT_SEARCH);
            }
        }
        if (ConnectConstants.H304_OFFLINE.equals(message)) {
            KLog.i(tag, "收到H304离线消息");
            KLog.e("lvjinhui", "收到H304离线");
        } else if (ConnectConstants.H304_ONLINE.equals(message)) {
            // An online event sets the same state as a successful heartbeat.
            SharedPreferencesUtil.setH304Param(HSApplication.getInstance(), "isOnline", true);
            startEventDetector();
            KLog.e("lvjinhui", "收到H304在线");
        }

    }

    @Subscribe
    @Override
    public void onDestroy() {
        super.onDestroy();
        isRunning = false;
        // The service unregisters before the thread stops, so no further events reach a destroyed
        // service; its pending reconnect steps are dropped and a search they began is stopped.
        EventBus.getDefault().unregister(this);
        stop();
        handler.removeCallbacksAndMessages(null);
        if (isReconnecting) {
            SadpConnect.getInstance().stopSadp();
        }
        // Setting the reference to null keeps callers of getheartbeatService from reaching the
        // destroyed instance.
        HSApplication.setheartbeatService(null);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

}
