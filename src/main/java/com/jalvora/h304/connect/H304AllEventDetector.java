/*
 * Keeps one long-lived HTTP GET open to the device's event endpoint and turns each line it streams
 * into EventBus posts. init reads the stored gateway and token, builds the shared OkHttpClient and
 * keeps the Context and Gson that connect and the parser use, so it has to run first. connect
 * enqueues the request; its callback checks the reply for a token error, marks the link up, then
 * reads the body line by line, keeps userlog events addressed to the stored user id and posts them
 * as LatestNewsMessage. A 53 s RxJava timer, restarted on every line, calls disconnect and then
 * connect when the stream goes quiet. All state is static and shared by the calling thread, the
 * OkHttp callback thread and the timer.
 */
package com.jalvora.h304.connect;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.jalvora.h304.connect.event.LatestNewsMessage;
import com.jalvora.h304.constants.ConnectConstants;
import com.jalvora.h304.filesmodel.HSApplication;
import com.jalvora.h304.utils.SharedPreferencesUtil;
import com.jalvora.h304.utils.ToolUtils;
import com.socks.library.KLog;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSource;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class H304AllEventDetector {
    /**
     * Built once by init or connect and reused for every request; disconnect cancels each call
     * queued or running on its dispatcher, and that includes the open stream.
     */
    private static OkHttpClient okHttpClient = null;
    private static Request request;
    //超过53秒没有收到通知,就主动断开连接并重连
    public static final int APP_CHECK_SLOT = 53000;
    /**
     * Set true only in onResponse after the token check passes; cleared by onFailure, a token
     * error, disconnect, or a missing gateway or token in connect. While it is true, connect
     * returns at once.
     */
    public static boolean hasConnected = false;// 是否已经建立连接
    public static final int DEVICE_SEND_SLOT = 50000;
    /**
     * Guards against a second request while one is in flight; set inside connect's synchronized
     * block and cleared as soon as the callback fires, whether the call failed or got a response.
     */
    private static boolean isConnnecting = false;// 是否正在连接
    private static Context context;
    private static Gson gson;
    /**
     * Runs when a countdown started by resetReconnectTimer fires. Countdowns start only after
     * onResponse has cleared isConnnecting, and disconnect clears hasConnected, so the connect
     * call here gets past its guard and opens a new stream.
     */
    static final Consumer consumer = new Consumer() {
        @Override
        public void accept(Object s) throws Exception {
            KLog.e(tag, "超过" + APP_CHECK_SLOT + "毫秒没有收到推送,主动断开长连接并重连");
            H304AllEventDetector.disconnect();
            H304AllEventDetector.connect();
        }
    };
    /**
     * A one-shot timer that does nothing until subscribed: each subscribe starts its own 53000 ms
     * countdown and emits once, so the same Observable can be reused for every restart.
     */
    static Observable observable = Observable.timer(APP_CHECK_SLOT, TimeUnit.MILLISECONDS);
    /**
     * Subscription of the pending countdown; it stays null until the first reset.
     */
    static Disposable disposable;

    private static String tag = "zyq";
    private static String saveGateway, h304AccessToken;

    /**
     * 重新开始计时,超时后主动断开长连接并重连
     */
    public static void resetReconnectTimer() {
        if (disposable == null) {
            KLog.i(tag, "初次设立定时任务,");
            disposable = observable.subscribe(consumer);
        } else {
            KLog.i(tag, "重置了定时任务");
            // Disposing the old subscription before subscribing again keeps at most one countdown
            // pending, so the consumer fires only after a full 53 s with no reset.
            disposable.dispose();
            disposable = observable.subscribe(consumer);
        }
    }

    /**
     * 取消定时任务
     */
    public static void cancelReconnectTimer() {
        KLog.i(tag, "已经取消了53秒后主动断开并重连的定时器");
        // The field is left non-null, so the next reset takes the dispose-and-resubscribe branch;
        // disposing a subscription that is already disposed has no effect.
        if (disposable != null) {
            disposable.dispose();
        }
    }

    public static void init(Context c) {
        saveGateway = (String) SharedPreferencesUtil.getH304Param(c, "saveGateway", "");
        h304AccessToken = ToolUtils.getH304Token();
        // The client and request are prepared only when both values are non-empty; context and
        // gson below are set in every case.
        if (saveGateway != null && !saveGateway.equals("") && h304AccessToken != null && !h304AccessToken.equals("")) {
            if (okHttpClient == null) {
                okHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(0, TimeUnit.MILLISECONDS)
                        .readTimeout(0, TimeUnit.MILLISECONDS)
                        .writeTimeout(15000, TimeUnit.MILLISECONDS)
                        .build();
            }
            KLog.i(tag, "saveGateway : " + saveGateway);
            KLog.i(tag, "h304AccessToken : ***");
            // The token travels as a query parameter, so the log line below prints the URL rebuilt
            // without access_token.
            request = new Request.Builder()
                    .url(saveGateway + "/rest/1.0/event" + "?access_token=" + h304AccessToken + "&action=get_event")
                    .build();
            KLog.i(tag, "entire URL  : " + request.url().newBuilder().removeAllQueryParameters("access_token").build());
        }
        context = c;
        gson = new Gson();
    }

    /**
     * Returns the current state at once when a stream is up or a request is pending. Otherwise it
     * reads the gateway and token from storage again, rebuilds the request and enqueues it. The
     * value returned after enqueue reflects only what the callback has set by then; the outcome
     * reaches listeners through EventBus.
     */
    public static boolean connect() {
        // The class lock covers the checks and the flag update, so two threads can't both pass the
        // guard and enqueue two streams.
        synchronized (H304AllEventDetector.class) {
            if (hasConnected || isConnnecting) {
                KLog.i(tag, "是否已经建立连接" + hasConnected);
                KLog.i(tag, "是否正在连接" + isConnnecting);
                KLog.e(tag, "不应该再次尝试建立长连接,直接返回,不在建立");
                return hasConnected;
            }
            // If init never built a client, this one is built as init builds it, with no read
            // timeout, so a silent stream is left to the 53 s timer.
            if (okHttpClient == null) {
                KLog.i(tag, "okHttpClient == null,现在初始化okHttpClient");
                okHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(0, TimeUnit.MILLISECONDS)
                        .readTimeout(0, TimeUnit.MILLISECONDS)
                        .writeTimeout(15000, TimeUnit.MILLISECONDS)
                        .build();
            }
            {
                if (isConnnecting) {
                    return hasConnected;
                }
                isConnnecting = true;
                saveGateway = (String) SharedPreferencesUtil.getH304Param(context, "saveGateway", "");
                h304AccessToken = ToolUtils.getH304Token();
                // Without a token or a gateway no request is sent, and both flags are cleared so
                // a later call can try again.
                if (h304AccessToken == null || h304AccessToken.equals("") || saveGateway == null || saveGateway.equals("")) {
                    hasConnected = false;
                    isConnnecting = false;
                    return false;
                }
                request = new Request.Builder()
                        .url(saveGateway + "/rest/1.0/event" + "?access_token=" + h304AccessToken + "&action=get_event")
                        .build();
                okHttpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Clearing both flags lets the next connect call try again; this path
                        // starts no countdown.
                        hasConnected = false;
                        isConnnecting = false;
                        KLog.i(tag, "onFailure");
                        KLog.i(tag, "Event事件长连接失败");
                        KLog.i(tag, e.toString());
                        KLog.i(tag, call.toString());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        KLog.i(tag, "onResponse");
                        // Cleared before the body is inspected, so while the long read below runs,
                        // another connect call is held back by hasConnected instead.
                        isConnnecting = false;
                        // 处理回复的JSON
                        {
                            try {
                                // Only a reply of known length is read here: the event stream has
                                // none, and reading it would wait for its end.
                                JSONObject jsonObject = new JSONObject(response.body().contentLength() < 0 ? "{}" : response.peekBody(Long.MAX_VALUE).string());
                                if (jsonObject.has("code")) {
                                    String code = jsonObject.getString("code");
                                    // With code -1004, listeners get TOKEN_INVALID and the method
                                    // returns before the stream is read, leaving hasConnected
                                    // false so a later connect can try again.
                                    if ("-1004".equals(code)) {
                                        EventBus.getDefault().post(ConnectConstants.TOKEN_INVALID);
                                        KLog.i(tag, "TOKEN失活");
                                        hasConnected = false;
                                        return;
                                    }
                                }
                            } catch (JSONException e) {
                                // A body that isn't valid JSON lands here and is treated like a
                                // normal reply, so the code below still marks the link up.
                                e.printStackTrace();
                            }
                        }
                        KLog.i(tag, "Event事件长连接建立成功");
                        hasConnected = true;
                        // The first countdown starts here; from now on each line that arrives
                        // restarts it.
                        resetReconnectTimer();
                        // Posts the NOTIFY_LIST_REFRESH marker once per successful connection,
                        // before any event line is handled.
                        notifyListRefresh();
                        BufferedSource source = response.body().source();
                        // This loop blocks the OkHttp callback thread until the stream ends, the
                        // call is cancelled or the read throws.
                        while (true) {
                            // Blocks until more bytes arrive; at the end of the stream the loop
                            // ends and the response is closed.
                            if (source.exhausted()) {
                                break;
                            }
                            Buffer buffer = source.buffer();
                            if (buffer != null && buffer.size() > 0) {
                                // Events are separated by CRLF; one whole line is read at a time,
                                // so an event split across chunks waits for its rest.
                                String line = source.readUtf8Line();
                                // readUtf8Line already strips the line terminator, so the array
                                // normally holds just that one line.
                                String[] lines = line.split("\r\n");
                                logStringArray(lines);
                                // Errors while mapping a line are caught inside, so a malformed
                                // event line doesn't end the loop.
                                parseJsonAndSendBroadcase(lines);
                                resetReconnectTimer();
                            }
                        }
                        // Reached only when the stream ends normally; a cancel or a read error
                        // throws out of the callback before this line.
                        response.close();
                    }
                });
                KLog.i(tag, "Event事件长连接请求已发送");
                return hasConnected;
            }
        }
    }

    /**
     * Keeps only lines that start with '{' and name the userlog module, then only those addressed
     * to the stored h304UserId. Example: with stored id "42", a line containing "user_id":"42" is
     * posted and one with "user_id":"7" is skipped; with stored "100000", a line with
     * "user_id":"0" is posted as well. The user_id match is on the exact text, with no spaces
     * around the colon. Each kept line is mapped by Gson to LatestNewsMessage and posted; if
     * mapping fails, the error is printed and the line dropped.
     */
    private static void parseJsonAndSendBroadcase(String[] lines) {
        for (final String json : lines) {
            // TODO: 关于引号内容 要修改
            if (json.startsWith("{")&&(json.contains("\"module\":\"userlog\"")||json.contains("\"module\" : \"userlog\""))) {
                String h304UserId = (String) SharedPreferencesUtil.getH304Param(HSApplication.getInstance(), "h304UserId", "");
                if(h304UserId.equals("100000")){
                    //是100000的
                    if(json.contains("\"user_id\":\""+h304UserId+"\"")||json.contains("\"user_id\":\"0\"")){
                        //放行
                    }else{
                        continue;
                    }
                }else{
//                    不是100000的
                    if(json.contains("\"user_id\":\""+h304UserId+"\"")){
                        //放行
                    }else{
                        //不放行
                        continue;
                    }
                }
                try {
                    LatestNewsMessage latestNewsMessage = gson.fromJson(json, LatestNewsMessage.class);
                    sendBroadcast(latestNewsMessage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Cancels every call on the shared client's dispatcher, which breaks the blocking read in
     * onResponse. isConnnecting and the countdown are left as they are, and the return value is
     * always false.
     */
    public static boolean disconnect() {
        if (okHttpClient != null) {
            okHttpClient.dispatcher().cancelAll();
            hasConnected = false;
        }
        KLog.i(tag, "Event事件长连接已经断开");
        return false;
    }

    /**
     * Gson target for the code, brief, level and module fields of an event line, read by
     * ifshouldSendBroadcase.
     */
    class EventJson {
        /**
         * code : 2107
         * brief : empty workage dir
         * level : warning
         * module : auth
         */

        int code;
        String brief;
        String level;
        String module;

        public String getBrief() {
            return brief;
        }

        public void setBrief(String brief) {
            this.brief = brief;
        }

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getLevel() {
            return level;
        }

        public void setLevel(String level) {
            this.level = level;
        }

        public String getModule() {
            return module;
        }

        public void setModule(String module) {
            this.module = module;
        }
    }

    /**
     * Every post, event messages and the refresh marker alike, goes to the default EventBus.
     */
    private static void sendBroadcast(LatestNewsMessage latestNewsMessage) {
        EventBus.getDefault().post(latestNewsMessage);
        KLog.i(tag, "H100UDiskDetector发送了更新广播");
    }

    /**
     * Code carried by the message that notifyListRefresh posts.
     */
    public static final int NOTIFY_LIST_REFRESH = -10000;

    private static void notifyListRefresh() {
        LatestNewsMessage latestNewsMessage = new LatestNewsMessage();
        latestNewsMessage.setCode(NOTIFY_LIST_REFRESH);
        sendBroadcast(latestNewsMessage);
    }

    /**
     * Returns true at the first line whose code lies in 2100..2107 inclusive, so 2107 passes and
     * 2108 doesn't; when no line matches it returns false. A line that fails to parse is printed
     * and skipped.
     */
    private static boolean ifshouldSendBroadcase(String[] s) {
        EventJson eventJson = null;
        for (final String json : s) {
            try {
                eventJson = gson.fromJson(json, EventJson.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            if (eventJson != null) {
                if (eventJson.getCode() >= 2100 && eventJson.getCode() <= 2107) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void logStringArray(String[] lines) {
        for (final String line : lines) {
            KLog.i(tag, line);
        }
    }
}
