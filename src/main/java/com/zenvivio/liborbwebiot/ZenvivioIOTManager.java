/*
 * Wraps three kinds of remote access behind one process-wide singleton: an MQTT client built on
 * the Paho Android service, HTTP calls to a backend account and device API, and local CGI requests
 * to a device on a given port. MQTT clients are handed to callers as an opaque Object holding the
 * Paho client and a topic-to-listener map. The subscribe, unsubscribe, publish and free methods
 * cast that object back, and the reconnect path reads its map to restore subscriptions on a shared
 * background HandlerThread. Backend and CGI calls each build a callback, run an AsyncTask on the
 * thread-pool executor, parse the JSON reply with the jsonget helpers and report through a
 * listener interface. init should run before any backend call, since it sets the domain, the debug
 * flag and the CTK value sent with every backend request.
 */
package com.zenvivio.liborbwebiot;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;
import android.util.Log;

import com.squareup.okhttp.Headers;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.android.service.MqttTraceHandler;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used as a singleton through getInstance. The HTTP and CGI methods keep no per-call state on the
 * instance, while each MQTT client's state lives in the holder object handed back to the caller.
 */
public class ZenvivioIOTManager {
    private final String TAG = "ZenvivioIOTManager";
    /**
     * Static, so the value set by init applies to every logging check in this class, including the
     * anonymous callbacks; it stays false until init sets it.
     */
    private static boolean DEBUG = false;
    /**
     * Created lazily by getInstance and reused for the life of the process.
     */
    private static ZenvivioIOTManager instance = null;
    /**
     * Base URL that every backend path is appended to, e.g. BackEndDomain + "/v1.1/users". init
     * replaces it only with a non-empty value.
     */
    private String BackEndDomain = "https://auth.service.example";
    /**
     * Sent as an executor argument of every backend request. It stays null until init sets it, and
     * init stores whatever it is given, including null.
     */
    private String CTK = null;
    /**
     * One background thread for the whole process, started with the first instance. It runs the
     * reconnect re-subscription loops of all MQTT clients one after another.
     */
    private static HandlerThread mThread;
    /**
     * Posts work onto mThread's looper. A runnable that is still waiting for a reconnect holds up
     * any runnable posted after it, because the looper runs them in order.
     */
    private static Handler mThreadHandler;


    /**
     * The thread and handler are created before the instance, so they exist by the time any MQTT
     * trace callback posts to them. Later calls skip the block and return the same object.
     */
    public static ZenvivioIOTManager getInstance() {
        if (instance==null) {
            mThread = new HandlerThread("mqtt_threadhandler");
            mThread.start();
            mThreadHandler = new Handler(mThread.getLooper());
            instance = new ZenvivioIOTManager();
        }

        return instance;
    }

    /**
     * Verbose log gated by the shared DEBUG flag; the class's own logging tests DEBUG inline
     * instead of calling this.
     */
    public static void olog(String tag, String s) {
        if (DEBUG) {
            Log.v(tag, s);
        }
    }

    // Initiate the instance
    public void init(boolean debug, String domain, String ctk) {
        // DEBUG is static, so this turns logging on or off for every caller of the singleton at
        // once.
        DEBUG = debug;
        // A null or empty domain keeps the current base URL, so init(debug, null, ctk) changes
        // only the flag and CTK.
        if (domain != null && !domain.isEmpty()) {
            this.BackEndDomain = domain;
        }
        this.CTK = ctk;
    }

    /**
     * Reads a string value and reinterprets it. Each char is turned back into one ISO-8859-1 byte,
     * and the bytes are decoded as UTF-8, so "Ã©" (U+00C3 U+00A9, bytes C3 A9) becomes "é". A
     * missing key returns null rather than throwing, so every caller must handle null.
     */
    static public String jsongetString(String key, JSONObject jobj){
        try {
            String data = jobj.getString(key);
            return new String(data.getBytes("ISO-8859-1"), "UTF-8");
        } catch (org.json.JSONException e) {
            return null;
        } catch (UnsupportedEncodingException e2) {
            return null;
        }
    }

    // Escapes a value for use inside a JSON string literal; null stays null
    private static String jsonEscape(String value) {
        // A null value passes through, and String.format then writes the text null between the
        // quotes, e.g. "email": "null".
        if (value == null) {
            return null;
        }
        // quote adds surrounding quotes and escapes quotes, backslashes and control characters.
        // The substring drops the two outer quotes, so a"b becomes a\"b, ready for a "%s" slot in
        // the hand-built JSON bodies.
        String quoted = JSONObject.quote(value);
        return quoted.substring(1, quoted.length() - 1);
    }

    //-----------------------------------------------------------------------------------------
    // MQTT Client
    //-----------------------------------------------------------------------------------------
    public interface MessangerClientListener {
        /**
         * client is the holder object to pass to the other Messenger methods on success. It is
         * null on failure, when error holds the exception text.
         */
        void onConnectDone(boolean success, Object client, String error);
        /**
         * Called from the trace path with the trace message as soon as a reconnect is seen, before
         * the posted re-subscription has run.
         */
        void onReConnectDone(String endpoint);
        void connectionLost(String error);
    }

    public interface MessangerSubscribeListener {
        /**
         * success is reported once subscribe has been issued. error holds the exception text or a
         * fixed message such as "Not connected.".
         */
        void onSubscribeDone(boolean success, String error);
        /**
         * jmsg is the payload decoded with the platform default charset, or an empty string when
         * the payload is null.
         */
        void onMessageArrived(String topic, String jmsg);
    }

    /**
     * Builds a Paho Android client for endpoint ep and starts an asynchronous connect; the result
     * arrives only through listner.onConnectDone. The holder created here is the shared state for
     * this client. The callback, the trace handler, the reconnect runnable and the public
     * Messenger methods all read its client, its topic-to-listener map and its reconnectCount.
     * Endpoints starting with "ssl" need cert_path, an asset path, and cert_pass for the keystore.
     * pass must not be null.
     */
    public void MessangerCreate(Context ctx, String ep, String clientid, String user, String pass, String cert_path, String cert_pass, final MessangerClientListener listner) {
        final MqttClientHolder myMqtt = new MqttClientHolder();
        // Uses the application context, so the client's lifetime is not tied to whatever ctx was
        // passed.
        myMqtt.client = new MqttAndroidClient(ctx.getApplicationContext(), ep, clientid);
        myMqtt.client.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable throwable) {
                String error = null;
                if (throwable!=null) {
                    error = throwable.toString();
                }
                if (DEBUG) Log.v(TAG, "CreateMessangerClient connectionLost: "+error);

                // Zeroing the counter makes any re-subscription loop still waiting on the handler
                // thread stop after its next one-second sleep, because the decrement then drops
                // the counter to -1.
                myMqtt.reconnectCount = 0;

                // Unsubscribe all listeners
                if (!myMqtt.listeners.isEmpty()) {

                    // Each topic is unsubscribed, but its entry stays in the map, which lets the
                    // reconnect path subscribe it again later. A failure on one topic is logged
                    // and the loop moves on.
                    for (
                            Map.Entry<String, IMqttMessageListener> entry : myMqtt.listeners.entrySet()) {
                        try {
                            String topic = entry.getKey();
                            if (DEBUG) Log.v(TAG, "connectionLost UnSubscribe:  " + topic);

                            if (topic != null) {
                                myMqtt.client.unsubscribe(topic);
                            }
                        } catch (Exception e2) {
                            if (DEBUG) Log.v(TAG, "connectionLost Exception:  " + e2.toString());
                        }
                    }
                }

                // The listener hears of the loss only after the unsubscribes have been attempted.
                if (listner !=null) {
                    listner.connectionLost(error);
                }
            }

            // Only logs. Topics subscribed through MessengerSubscribe carry their own
            // IMqttMessageListener, and Paho delivers their messages to that listener rather than
            // here.
            @Override
            public void messageArrived(String topic, MqttMessage message) {
                if (DEBUG) Log.v(TAG, "CreateMessangerClient messageArrived: "+topic+":"+new String(message.getPayload()));
            }

            // Fires for publishes made with MessengerPublish and only logs. getMessage declares
            // MqttException, which is printed rather than passed on.
            @Override
            public void deliveryComplete(IMqttDeliveryToken imdt) {

                try {
                    if (DEBUG) Log.v(TAG, "CreateMessangerClient deliveryComplete: "+imdt.getMessage());
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            }
        });

        if (DEBUG) {
            Log.v(TAG, "CreateMessangerClient serverUri: "+ep);
            Log.v(TAG, "CreateMessangerClient ClientID: "+clientid);
            Log.v(TAG, "CreateMessangerClient username: "+user);
            Log.v(TAG, "CreateMessangerClient password: ***");
        }

        // Trace messages double as the reconnect signal: a debug trace whose tag starts with
        // "Reconnect" triggers re-subscription of the stored topics. setTraceEnabled(true) below
        // is needed for these calls to arrive at all.
        myMqtt.client.setTraceCallback(new MqttTraceHandler() {
            @Override
            public void traceDebug(String tag, String message) {
                // Logged whether or not DEBUG is set, as are the error and exception traces below.
                Log.v(TAG, "traceDebug: "+tag+"["+message+"]");

                if (tag != null && tag.startsWith("Reconnect")) {
                    // Re-subscribe when re-connect
                    if (!myMqtt.listeners.isEmpty()) {
                        // The wait runs on the shared handler thread, not on the thread delivering
                        // the trace, so the trace callback returns at once.
                        mThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Worked through: up to 300 checks one second apart, about five
                                // minutes. Each pass tests isConnected, sleeps, decrements, and
                                // gives up when the count reaches 0. If MessangerFree or
                                // connectionLost sets the count to 0 in the meantime, the wait
                                // ends after the current sleep.
                                myMqtt.reconnectCount = 300;    // wait up to 300 seconds
                                while (true) {
                                    if (myMqtt.client.isConnected()) {
                                        // 0 marks a connected exit; it is also the value the check
                                        // after the loop tests.
                                        myMqtt.reconnectCount = 0;
                                        break;
                                    }
                                    if (DEBUG) Log.v(TAG, "waiting connected...  ");
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                    myMqtt.reconnectCount--;
                                    if (myMqtt.reconnectCount <= 0) {
                                        if (DEBUG) Log.v(TAG, "no connection? ");
                                        return;
                                    }
                                }

                                if (myMqtt.reconnectCount == 0) {
                                    // Subscribe
                                    for (Map.Entry<String, IMqttMessageListener> entry : myMqtt.listeners.entrySet()) {
                                        // Each stored topic is subscribed again at QoS 0 with the
                                        // same listener object, so the caller's
                                        // MessangerSubscribeListener keeps receiving messages. A
                                        // failing topic is logged and skipped.
                                        try {
                                            String topic = entry.getKey();
                                            // Looked up again by key rather than taken from
                                            // entry.getValue(); the result is the same entry's
                                            // listener, and null values are skipped.
                                            IMqttMessageListener myListener = myMqtt.listeners.get(topic);

                                            if (myListener!=null) {
                                                if (DEBUG) Log.v(TAG, "Reconnect subscribe:  "+topic);
                                                myMqtt.client.subscribe(entry.getKey(), 0, myListener);
                                            }
                                        } catch (Exception e) {
                                            if (DEBUG) Log.v(TAG, "Reconnect Exception:  "+e.toString());
                                        }
                                    }
                                }
                            }
                        });
                    }

                    // Runs right after the runnable is posted, so the listener can be told of the
                    // reconnect before re-subscription has finished or even started.
                    if (listner !=null) {
                        listner.onReConnectDone(message);
                    }
                }
            }

            @Override
            public void traceError(String tag, String message) {
                Log.v(TAG, "traceError: "+tag+":"+message);
            }

            @Override
            public void traceException(String tag, String message, Exception e) {
                Log.v(TAG, "traceException: "+tag+":"+message);
            }
        });

        // Without this the trace handler above receives no calls, and re-subscription after a
        // reconnect would never happen.
        myMqtt.client.setTraceEnabled(true);

        MqttConnectOptions mco = new MqttConnectOptions();
        // A clean session means the broker keeps no subscriptions across connections, which is why
        // the trace handler subscribes the stored topics again after each reconnect.
        mco.setCleanSession(true);
        // The connect attempt gives up after 60 seconds, the keep-alive interval is 30 seconds,
        // and Paho reconnects on its own after a loss.
        mco.setConnectionTimeout(60);
        mco.setKeepAliveInterval(30);
        mco.setAutomaticReconnect(true);


        try {

            // Only endpoints whose URI starts with "ssl" get a socket factory. For them, cert_path
            // must name an asset; an unreadable asset or a bad keystore password reports failure
            // and returns before any connect is attempted.
            if (ep.startsWith("ssl")) {
                InputStream in = ctx.getApplicationContext().getAssets().open(cert_path);
                mco.setSocketFactory(myMqtt.client.getSSLSocketFactory(in, cert_pass));
            }
        } catch (IOException e) {
            if (listner!=null) listner.onConnectDone(false, null, e.toString());
            return;
        } catch(MqttSecurityException e) {
            if (listner!=null) listner.onConnectDone(false, null, e.toString());
            return;
        }

        mco.setUserName(user);
        // A null pass throws NullPointerException here, outside the try blocks, so no listener
        // call is made.
        mco.setPassword(pass.toCharArray());

        try {
            // The null is the user context handed back in the token. The listener runs when the
            // asynchronous connect completes.
            myMqtt.client.connect(mco, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken imt) {
                    // We are connected
                    if (DEBUG) Log.v(TAG, "CreateMessangerClient onSuccess: ");
                    // The holder, not the Paho client, is handed out, so later calls must pass
                    // this object back unchanged.
                    if (listner!=null) listner.onConnectDone(true, myMqtt, null);
                }

                @Override
                public void onFailure(IMqttToken imt, Throwable throwable) {
                    // Connection attempt failed
                    if (DEBUG) Log.v(TAG, "CreateMessangerClient onFailure: " + throwable.toString());
                    if (listner!=null) listner.onConnectDone(false, null, throwable.toString());
                }
            });
        } catch (MqttException e) {
            // connect threw synchronously; the client is closed after the listener has been told
            // of the failure.
            if (listner!=null) listner.onConnectDone(false, null, e.toString());
            myMqtt.client.close();
            return;
        }

        return;
    }

    /**
     * Tears down one client. Callbacks are detached first, so the unsubscribes and the disconnect
     * below no longer reach connectionLost or the reconnect trace handling. Then every stored
     * topic is unsubscribed, the map is emptied and a disconnect is requested. A null argument is
     * ignored; any other object must be a holder from MessangerCreate, or the cast throws
     * ClassCastException.
     */
    public void MessangerFree(Object mqtt_client) {
        if (mqtt_client == null) {
            return;
        }

        if (DEBUG) Log.v(TAG, "MessangerFree");
        MqttClientHolder myMqtt = (MqttClientHolder)mqtt_client;
        // Stops a re-subscription loop that may be waiting on the handler thread for this client.
        myMqtt.reconnectCount = 0;
        myMqtt.client.setCallback(null);
        myMqtt.client.setTraceCallback(null);

        // Unsubscribe all listeners

        if (!myMqtt.listeners.isEmpty()) {

            for (Map.Entry<String, IMqttMessageListener> entry : myMqtt.listeners.entrySet()) {
                try {
                    String topic = entry.getKey();
                    if (DEBUG) Log.v(TAG, "MessangerFree UnSubscribe:  "+topic);

                    if (topic!=null) {
                        myMqtt.client.unsubscribe(topic);
                    }
                }
                catch(Exception e2) {
                    if (DEBUG) Log.v(TAG, "MessangerFree Exception:  "+e2.toString());
                }
            }
        }

        // Cleared only after the unsubscribes, because the loop above iterates over this map.
        myMqtt.listeners.clear();

        try {
            // Disconnect errors are logged whatever the DEBUG flag, and they are not reported to
            // any caller.
            myMqtt.client.disconnect();
        }
        catch(Exception ex) {
            Log.v(TAG, "MessangerFree Exception: "+ex.toString());
        }
    }

    /**
     * Registers a per-topic listener and subscribes at QoS 0. The client must already be
     * connected; otherwise the listener is told "Not connected." and nothing is stored. Success is
     * reported as soon as the subscribe call returns, without waiting for the broker's
     * acknowledgement. Subscribing the same topic twice replaces the stored listener.
     */
    public void MessengerSubscribe(Object mqtt_client, final String topic, final MessangerSubscribeListener listener) {
        if (mqtt_client == null) {
            if (listener != null) listener.onSubscribeDone(false, "Invalid parameter.");
            return;
        }

        MqttClientHolder myMqtt = (MqttClientHolder)mqtt_client;

        if (DEBUG) Log.v(TAG, "MessengerSubscribe: isConnected "+myMqtt.client.isConnected());
        if (!myMqtt.client.isConnected()) {
            if (listener != null) listener.onSubscribeDone(false, "Not connected.");
            return;
        }

        try {

            // Create listener for this topic
            IMqttMessageListener iml = new IMqttMessageListener() {
                // This topic parameter shadows the outer one. It is the topic the message actually
                // arrived on, which can differ from the subscribed filter when that filter has
                // wildcards.
                @Override
                public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {

                    String msg = "";
                    if (mqttMessage.getPayload()!=null) {
                        msg = new String(mqttMessage.getPayload());
                    }
                    if (DEBUG) Log.v(TAG, "MessengerSubscribe: messageArrived "+msg);
                    if (listener != null) listener.onMessageArrived(topic, msg);
                }
            };

            // Stored before subscribing, so the reconnect path and MessangerFree know the topic.
            // The map key is the topic string exactly as given.
            myMqtt.listeners.put(topic, iml);

            myMqtt.client.subscribe(topic, 0, iml);

            if (listener != null) listener.onSubscribeDone(true, null);
        } catch (MqttException e) {
            if (listener != null) listener.onSubscribeDone(false, e.toString());
        }
    }

    /**
     * Returns false for a null client, a null topic, or when unsubscribe throws; true means the
     * request was issued.
     */
    public boolean MessengerUnSubscribe(Object mqtt_client, String topic) {
        if (mqtt_client == null) {
            return false;
        }
        if (topic == null) {
            return false;
        }

        if (DEBUG) Log.v(TAG, "MessengerUnSubscribe:  "+topic);

        MqttClientHolder myMqtt = (MqttClientHolder)mqtt_client;
        try {
            // Removed from the map first, so even if unsubscribe then throws, the topic is no
            // longer re-subscribed after a reconnect.
            myMqtt.listeners.remove(topic);
            myMqtt.client.unsubscribe(topic);
            return true;
        }
        catch(Exception e2) {
            if (DEBUG) Log.v(TAG, "MessengerUnSubscribe Exception:  "+e2.toString());
            return false;
        }
    }

    /**
     * Publishes data at QoS 0 without the retained flag, as bytes in the platform default charset.
     * Returns false for a null client, a disconnected client or a Paho exception; a null data
     * throws NullPointerException.
     */
    public boolean MessengerPublish(Object mqtt_client, String topic, String data) {
        if (mqtt_client == null) {
            return false;
        }

        MqttClientHolder myMqtt = (MqttClientHolder)mqtt_client;

        if (!myMqtt.client.isConnected()) {
            return false;
        }

        try {
            myMqtt.client.publish(topic, data.getBytes(), 0, false);
        } catch (MqttException e) {
            if (DEBUG) Log.v(TAG, "MessengerPublish:  "+e.toString());
            return false;
        }

        return true;
    }


    //-----------------------------------------------------------------------------------------
    // IOT BackEnd APIs
    //-----------------------------------------------------------------------------------------

    public interface CommonListener {
        void onDone(boolean sucess, String error);
    }

    public interface UserSigninListener {
        /**
         * userinfo is a copy of the caller's object, with error and, on success, session_token
         * filled in.
         */
        void onUserSigninDone(boolean sucess, UserInfo userinfo);
    }

    public interface UserSigninStatusListener {
        void onUserSigninStatusDone(boolean sucess, SignInStatus info);
    }

    public interface DeviceGetPairingTokenListener {
        void onDeviceGetPairingTokenDone(boolean sucess, DeviceParingInfo info, String error);
    }

    public interface PhoneGetInfoListener {
        void onPhoneGetInfoDone(boolean sucess, List<PhoneInfo> list);
    }

    public interface DeviceGetListListener {
        void onDeviceGetListDone(boolean sucess, List<DeviceInfo> list, String error);
    }

    public interface UserCreateListener {
        void onUserCreateDone(boolean sucess, String error);
    }

    /**
     * PATCHes the user's session with no body. The boolean passed on is only the transport result;
     * the response body is not checked with APIResponse. The email goes into the path as is,
     * without URL encoding.
     */
    public void UserSignOut(UserInfo userinfo, final CommonListener listener) {
        HttpPatchTask.PatchCallback callback = new HttpPatchTask.PatchCallback() {
            @Override
            public void onPostComplete(boolean isok, String result, Headers headerlist, int httpstatus) {
                if (DEBUG) Log.v(TAG, "UserSignOut: "+isok+" "+result);

                if (listener!=null) {
                    listener.onDone(isok, result);
                }
            }
        };

        HttpPatchTask task = new HttpPatchTask(callback);
        String url = BackEndDomain+"/v1.1/users/session/%s";
        url = String.format(url, userinfo.email);

        // The patch task takes url, body, CTK and session token in that order.
        // THREAD_POOL_EXECUTOR lets this request run alongside others instead of queuing behind
        // them on the serial default executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
                , url
                , null
                , CTK
                , userinfo.session_token
        );
    }


    /**
     * Signs in with the email and password of uinfo. The caller's object is cloned, so it is never
     * modified; the clone carries the raw response in error and, on success, the session token.
     */
    public void UserSignIn(UserInfo uinfo, final UserSigninListener listener) {
        final UserInfo roundTripInfo = uinfo.clone();

        HttpPostTask.PostCallback callback = new HttpPostTask.PostCallback() {
            @Override
            public void onPostComplete(boolean isok, String result, Headers headerlist, int httpstatus) {
                roundTripInfo.error = result;

                APIResponse apires = new APIResponse(result);
                if (isok) {
                    if (apires.isSuccess()) {
                        try {
                            // The response's messages field must be a JSON object holding
                            // session_token.
                            JSONObject jobj = new JSONObject(apires.messages);
                            String token = jsongetString("session_token", jobj);
                            if (token != null) {
                                // The token is stored Base64-encoded without line breaks, e.g.
                                // "abc" becomes "YWJj". This encoded form is what the other calls
                                // send as userinfo.session_token.
                                roundTripInfo.session_token = new String(Base64.encode(token.getBytes(), Base64.NO_WRAP));
                            }
                            else {
                                // A success response without session_token still counts as a
                                // failure.
                                isok = false;
                            }
                        } catch (JSONException e) {
                            Log.v(TAG, "JSONException " + e.toString());
                        }
                    }
                    else {
                        isok = false;
                    }
                }

                if (DEBUG) {
                    Log.v(TAG, "SignIn: "+isok+" \n"+result);
                    roundTripInfo.dump();
                }

                if (listener!=null) {
                    listener.onUserSigninDone(isok, roundTripInfo);
                }
            }
        };

        HttpPostTask postTask = new HttpPostTask(callback);
        String url  = BackEndDomain+"/v1.1/users/session";
        // Body built by hand; jsonEscape keeps a quote or backslash in the password from breaking
        // the JSON.
        String jdata = String.format("{\"email\": \"%s\", \"password\": \"%s\"}", jsonEscape(uinfo.email), jsonEscape(uinfo.password));

        postTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
                , url
                , jdata
                , CTK
        );
    }

    /**
     * Creates an account, sending the one password as both password and confirm_password. Success
     * needs both the transport result and APIResponse.isSuccess(); with a null listener the
     * response is not parsed at all.
     */
    public void UserCreate(UserInfo uinfo, final UserCreateListener listener) {
        HttpPostTask.PostCallback callback = new HttpPostTask.PostCallback() {
            @Override
            public void onPostComplete(boolean isok, String result, Headers headerlist, int httpstatus) {

                if (listener!=null) {
                    APIResponse apires = new APIResponse(result);
                    if (isok) {
                        isok = apires.isSuccess();
                    }
                    listener.onUserCreateDone(isok, result);
                }
            }
        };

        HttpPostTask postTask = new HttpPostTask(callback);
        String url = BackEndDomain+"/v1.1/users";
        String jdata = String.format("{\"email\": \"%s\", \"password\": \"%s\", \"confirm_password\": \"%s\"}", jsonEscape(uinfo.email), jsonEscape(uinfo.password), jsonEscape(uinfo.password));

        postTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
                , url
                , jdata
                , CTK
        );
    }

    /**
     * Deactivates the account through a PATCH on the session path. The body is an empty string
     * rather than null, unlike UserSignOut.
     */
    public void UserDelete(UserInfo userinfo, final CommonListener listener) {
        HttpPatchTask.PatchCallback callback = new HttpPatchTask.PatchCallback() {
            @Override
            public void onPostComplete(boolean isok, String result, Headers headerlist, int httpstatus) {
                if (DEBUG) Log.v(TAG, "UserDelete: "+isok+" "+result);

                APIResponse apires = new APIResponse(result);
                if (isok) {
                    isok = apires.isSuccess();
                }

                if (listener!=null) {
                    listener.onDone(isok, result);
                }
            }
        };

        HttpPatchTask task = new HttpPatchTask(callback);
        String url = BackEndDomain+"/v1.1/users/session/%s/deactivation";
        url = String.format(url, userinfo.email);

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
                , url
                , ""
                , CTK
                , userinfo.session_token
        );
    }

    /**
     * Asks the backend for a password reset by email only; no session token is passed.
     */
    public void UserResetPassword(UserInfo uinfo, final CommonListener listener) {
        HttpPostTask.PostCallback callback = new HttpPostTask.PostCallback() {
            @Override
            public void onPostComplete(boolean isok, String result, Headers headerlist, int httpstatus) {
                if (DEBUG) Log.v(TAG, "UserResetPassword: "+isok+" "+result);

                if (listener!=null) {
                    APIResponse apires = new APIResponse(result);
                    if (isok) {
                        isok = apires.isSuccess();
                    }
                    listener.onDone(isok, result);
                }
            }
        };

        HttpPostTask postTask = new HttpPostTask(callback);
        String url  = BackEndDomain+"/v1.1/users/password";
        String jdata = String.format("{\"email\": \"%s\"}", jsonEscape(uinfo.email));

        postTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
                , url
                , jdata
                , CTK
        );
    }

    /**
     * Fetches session details with a POST whose body is null. The status object is passed only on
     * success, and any parse problem yields (false, null).
     */
    public void UserGetSignInStatus(final UserInfo userinfo, final UserSigninStatusListener listener) {
        HttpPostTask.PostCallback callback = new HttpPostTask.PostCallback() {
            @Override
            public void onPostComplete(boolean isok, String result, Headers headerlist, int httpstatus) {
                if (DEBUG) Log.v(TAG, "UserGetSignInStatus: "+isok+" "+result);

                APIResponse apires = new APIResponse(result);
                SignInStatus status = new SignInStatus();
                if (isok) {
                    isok = apires.isSuccess();

                    if (isok) {
                        try {
                            JSONObject jobj = new JSONObject(apires.messages);
                            status.company = jsongetString("company", jobj);
                            status.email = jsongetString("email", jobj);
                            status.session_token = jsongetString("session_token", jobj);
                            status.session_issued_at = jsongetString("session_issued_at", jobj);
                            // A missing is_verified or is_deleted makes jsongetString return null,
                            // and toLowerCase then throws NullPointerException. The catch below
                            // takes any Exception, so that case also ends as failure. Values
                            // compare case-insensitively with "yes": "YES" gives true and "no"
                            // gives false.
                            status.is_verified = jsongetString("is_verified", jobj).toLowerCase().equals("yes");
                            status.is_deleted = jsongetString("is_deleted", jobj).toLowerCase().equals("yes");
                        } catch (Exception e) {
                            Log.v(TAG, "Exception " + e.toString());
                            isok = false;
                        }
                    }
                }

                if (listener!=null) {
                    listener.onUserSigninStatusDone(isok, (isok) ? status : null);
                }
            }
        };

        HttpPostTask postTask = new HttpPostTask(callback);
        String url = BackEndDomain+"/v1.1/users/session/%s";
        url = String.format(url, userinfo.email);

        postTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
                , url
                , null
                , CTK
                , userinfo.session_token
        );
    }

    /**
     * Changes the password with the session token. new_password fills both new_password and
     * confirmed_new_password, and the user is identified by the email in the path.
     */
    public void UserChangePassword(UserInfo uinfo, final CommonListener listener) {
        HttpPostTask.PostCallback callback = new HttpPostTask.PostCallback() {
            @Override
            public void onPostComplete(boolean isok, String result, Headers headerlist, int httpstatus) {
                if (DEBUG) Log.v(TAG, "ChangePassword: "+isok+" "+result);

                if (listener!=null) {
                    APIResponse apires = new APIResponse(result);
                    if (isok) {
                        isok = apires.isSuccess();
                    }
                    listener.onDone(isok, result);
                }
            }
        };

        HttpPostTask postTask = new HttpPostTask(callback);
        String url  = BackEndDomain+"/v1.1/users/session/%s/password";
        url = String.format(url, uinfo.email);
        String jdata = String.format("{ \"password\": \"%s\", \"new_password\": \"%s\", \"confirmed_new_password\": \"%s\"}"
                , jsonEscape(uinfo.password), jsonEscape(uinfo.new_password), jsonEscape(uinfo.new_password));

        postTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
                , url
                , jdata
                , CTK
                , uinfo.session_token
        );
    }

    /**
     * Requests a new activation email. Only the transport result is reported, without an
     * APIResponse check.
     */
    public void ResendActivation(UserInfo uinfo, final CommonListener listener) {
        HttpPostTask.PostCallback callback = new HttpPostTask.PostCallback() {
            @Override
            public void onPostComplete(boolean isok, String result, Headers headerlist, int httpstatus) {
                if (DEBUG) Log.v(TAG, "ResendActivation: "+isok+" "+result);

                if (listener!=null) {
                    listener.onDone(isok, result);
                }
            }
        };

        HttpPostTask postTask = new HttpPostTask(callback);
        String url  = BackEndDomain+"/v1.1/users/activation/resendemail";
        String jdata = String.format("{ \"email\": \"%s\", \"password\": \"%s\"}"
                , jsonEscape(uinfo.email), jsonEscape(uinfo.password));

        postTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
                , url
                , jdata
                , CTK
        );
    }


    /**
     * Registers this phone under the email's app-info path for platform "android". The body
     * carries the password, and the session-token argument is null.
     */
    public void PhoneAddInfo(PhoneInfo phoneinfo, final CommonListener listener) {
        HttpPostTask.PostCallback callback = new HttpPostTask.PostCallback() {
            @Override
            public void onPostComplete(boolean isok, String result, Headers headerlist, int httpstatus) {
                if (DEBUG) Log.v(TAG, "PhoneAddInfo: "+isok+" "+result);

                if (listener!=null) {
                    APIResponse apires = new APIResponse(result);
                    if (isok) {
                        isok = apires.isSuccess();
                    }
                    listener.onDone(isok, result);
                }
            }
        };

        HttpPostTask postTask = new HttpPostTask(callback);

        String url  = BackEndDomain+"/v1.1/mobile/app/info/%s/%s";
        url = String.format(url, "android", phoneinfo.email);

        String jdata = String.format("{\"password\":\"%s\", \"uuid\":\"%s\",\"phone_name\":\"%s\"}"
                , jsonEscape(phoneinfo.password)
                , jsonEscape(phoneinfo.uuid)
                , jsonEscape(phoneinfo.phone_name)
        );

        postTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
                , url
                , jdata
                , CTK
                , null
        );
    }

    /**
     * Removes a phone entry. The delete task takes its arguments in a different order from the
     * post and patch tasks: url, CTK, session token, then the body. Success needs both the
     * transport result and APIResponse.isSuccess().
     */
    public void PhoneDelete(UserInfo userinfo, PhoneInfo phoneinfo, final CommonListener listener) {
        HttpDeleteTask.DeleteCallback callback = new HttpDeleteTask.DeleteCallback() {
            @Override
            public void onComplete(boolean isok, String result, Headers headerlist, int httpstatus) {
                if (DEBUG) Log.v(TAG, "PhoneDelete: "+isok+" "+result);

                APIResponse apires = new APIResponse(result);
                boolean action_ret = isok;
                if (isok) {
                    action_ret = apires.isSuccess();
                }

                if (listener!=null) {
                    listener.onDone(action_ret, result);
                }
            }
        };

        HttpDeleteTask task = new HttpDeleteTask(callback);
        String url = BackEndDomain+"/v1.1/mobile/app/info/%s/%s";
        url = String.format(url, "android", phoneinfo.email);
        String jdata = String.format("{\"password\":\"%s\", \"uuid\":\"%s\"}"
                ,jsonEscape(phoneinfo.password)
                ,jsonEscape(phoneinfo.uuid)
        );

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
                , url
                , CTK
                , userinfo.session_token
                , jdata
        );
    }

    /**
     * Updates the phone's push token and name, identified by uuid under the email's path; the body
     * also carries the password.
     */
    public void PhoneUpdateInfo(UserInfo userinfo, PhoneInfo phoneinfo, final CommonListener listener) {
        HttpPatchTask.PatchCallback callback = new HttpPatchTask.PatchCallback() {
            @Override
            public void onPostComplete(boolean isok, String result, Headers headerlist, int httpstatus) {
                if (DEBUG) Log.v(TAG, "PhoneUpdateInfo: "+isok+" "+result);

                APIResponse apires = new APIResponse(result);
                boolean action_ret = isok;
                if (isok) {
                    action_ret = apires.isSuccess();
                }

                if (listener!=null) {
                    listener.onDone(action_ret, result);
                }
            }
        };

        HttpPatchTask task = new HttpPatchTask(callback);
        String url = BackEndDomain+"/v1.1/mobile/app/info/%s/%s";
        url = String.format(url, "android", phoneinfo.email);

        String jdata = String.format("{\"password\":\"%s\",\"pushtoken\":\"%s\",\"uuid\":\"%s\",\"phone_name\":\"%s\"}"
                , jsonEscape(phoneinfo.password)
                , jsonEscape(phoneinfo.pushtoken)
                , jsonEscape(phoneinfo.uuid)
                , jsonEscape(phoneinfo.phone_name)
        );

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
                , url
                , jdata
                , CTK
                , userinfo.session_token
        );
    }

    /**
     * Lists phone entries for one uuid. The listener always gets a list, never null, and it is
     * empty when the request or the parse fails.
     */
    public void PhoneGetInfo(UserInfo userinfo, PhoneInfo phoneinfo, final PhoneGetInfoListener listener) {
        HttpPostTask.PostCallback callback = new HttpPostTask.PostCallback() {
            @Override
            public void onPostComplete(boolean isok, String result, Headers headerlist, int httpstatus) {
                if (DEBUG) Log.v(TAG, "PhoneGetList: "+isok+" "+result);

                final List<PhoneInfo> list = new ArrayList<PhoneInfo>();

                APIResponse apires = new APIResponse(result);
                boolean action_ret = isok;
                if (isok) {
                    action_ret = apires.isSuccess();

                    if (action_ret) {
                        try {
                            // The messages field must be a JSON array of phone objects. If it is
                            // not, the JSONException below sets failure and the list stays empty.
                            JSONArray jarray = new JSONArray(apires.messages);

                            if (jarray != null && jarray.length() > 0) {
                                for (int i=0; i<jarray.length(); i++) {
                                    PhoneInfo info = new PhoneInfo();
                                    // A bad entry is logged and skipped, so the list can be
                                    // shorter than the array while the call still reports success.
                                    // Missing fields in a good entry are left null.
                                    try {
                                        JSONObject jobj = jarray.getJSONObject(i);

                                        info.uuid = jsongetString("uuid", jobj);
                                        info.platform = jsongetString("platform", jobj);
                                        info.phone_name = jsongetString("phone_name", jobj);
                                        info.pushtoken = jsongetString("pushtoken", jobj);
                                        info.created_date = jsongetString("created_date", jobj);
                                        info.updated_date = jsongetString("updated_date", jobj);

                                        list.add(info);
                                    } catch (JSONException e) {
                                        Log.v(TAG, "JSONException " + e.toString());
                                    }
                                }
                            }

                        } catch (JSONException e) {
                            Log.v(TAG, "JSONException " + e.toString());
                            action_ret = false;
                        }
                    }

                }

                if (listener!=null) {
                    listener.onPhoneGetInfoDone(action_ret, list);
                }
            }
        };

        HttpPostTask postTask = new HttpPostTask(callback);

        String url = BackEndDomain+"/v1.1/mobile/app/info/%s/%s/%s";
        url = String.format(url, "android", phoneinfo.email, phoneinfo.uuid);
        postTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
                , url
                , null
                , CTK
                , userinfo.session_token
        );
    }

    /**
     * Requests a pairing key with an empty-string body. The listener always gets the
     * DeviceParingInfo object. Its error holds the raw response, and pairing_key, created_at and
     * expired_at stay null unless parsing succeeds.
     */
    public void DeviceGetPairingToken(UserInfo userinfo, final DeviceGetPairingTokenListener listener) {

        HttpPostTask.PostCallback callback = new HttpPostTask.PostCallback() {
            @Override
            public void onPostComplete(boolean isok, String result, Headers headerlist, int httpstatus) {
                if (DEBUG) Log.v(TAG, "DeviceGetPairingToken: "+isok+" "+result);

                final DeviceParingInfo devinfo = new DeviceParingInfo();
                devinfo.error = result;
                APIResponse apires = new APIResponse(result);
                if (isok) {
                    isok = apires.isSuccess();
                    if (isok) {
                        try {
                            JSONObject jobj = new JSONObject(apires.messages);

                            devinfo.pairing_key = jsongetString("pairing_key", jobj);
                            devinfo.created_at = jsongetString("created_at", jobj);
                            devinfo.expired_at = jsongetString("expired_at", jobj);
                        } catch (Exception e) {
                            Log.v(TAG, "Exception " + e.toString());
                            isok = false;
                        }
                    }
                }

                // Logs a null key when the request or the parse failed.
                if (DEBUG) Log.v(TAG, "zenvivio_pairing_key: "+devinfo.pairing_key);

                if (listener!=null) {
                    listener.onDeviceGetPairingTokenDone(isok, devinfo, result);
                }
            }
        };

        HttpPostTask postTask = new HttpPostTask(callback);
        String ep  = BackEndDomain+"/v1.1/users/%s/devices/pairing_key";
        String url = String.format(ep, userinfo.email);
        postTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
                , url
                , ""
                , CTK
                , userinfo.session_token
        );
    }

    /**
     * Renames the device identified by sid. Only the transport result is reported, without an
     * APIResponse check.
     */
    public void DeviceSetName(UserInfo userinfo, DeviceInfo info, CommonListener listener) {
        HttpPatchTask.PatchCallback callback = new HttpPatchTask.PatchCallback() {
            @Override
            public void onPostComplete(boolean isok, String result, Headers headerlist, int httpstatus) {
                if (DEBUG) Log.v(TAG, "SetDeviceName: "+isok+" "+result);

                if (listener!=null) {
                    listener.onDone(isok, result);
                }
            }
        };

        HttpPatchTask task = new HttpPatchTask(callback);
        String ep  = BackEndDomain+"/v1.1/users/%s/devices/name";
        String url = String.format(ep, userinfo.email);
        String jdata = String.format("{\"device_name\": \"%s\", \"zenvivio_sid\": \"%s\"}", jsonEscape(info.name), jsonEscape(info.sid));
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
                , url
                , jdata
                , CTK
                , userinfo.session_token
        );
    }

    /**
     * Deletes the device with sid from the user's list. This delete call passes no body, only url,
     * CTK and session token.
     */
    public void DeviceRemove(UserInfo userinfo, DeviceInfo info, final CommonListener listener) {
        HttpDeleteTask.DeleteCallback callback = new HttpDeleteTask.DeleteCallback() {
            @Override
            public void onComplete(boolean isok, String result, Headers headerlist, int httpstatus) {
                if (DEBUG) Log.v(TAG, "RemoveDevice: "+isok+" "+result);

                APIResponse apires = new APIResponse(result);
                boolean action_ret = isok && apires.isSuccess();

                if (listener!=null) {
                    listener.onDone(action_ret, result);
                }
            }
        };

        HttpDeleteTask task = new HttpDeleteTask(callback);
        String ep  = BackEndDomain+"/v1.1/users/%s/devices/%s";
        String url = String.format(ep, userinfo.email, info.sid);

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
                , url
                , CTK
                , userinfo.session_token
        );
    }

    /**
     * Fetches the user's devices. The count in "Device Numbers" gates the read: when it is 0 or
     * missing, jsongetInt gives 0 and the list stays empty even if "Devices list" has entries.
     * Each entry contributes its name and sid.
     */
    public void DeviceGetList(UserInfo userinfo, final DeviceGetListListener listener) {

        HttpPostTask.PostCallback callback = new HttpPostTask.PostCallback() {
            @Override
            public void onPostComplete(boolean isok, String result, Headers headerlist, int httpstatus) {
                if (DEBUG) Log.v(TAG, "GetDeviceList: "+isok+" "+result);

                final List<DeviceInfo> list = new ArrayList<DeviceInfo>();

                APIResponse apires = new APIResponse(result);
                boolean action_ret = isok;
                if (isok) {
                    action_ret = apires.isSuccess();

                    if (action_ret) {
                        try {
                            JSONObject jobj = new JSONObject(apires.messages);

                            int num = jsongetInt("Device Numbers", jobj);

                            if (num > 0) {
                                JSONArray jarray = jsongetJSONArray("Devices list", jobj);

                                if (jarray != null && jarray.length() > 0) {
                                    for (int i=0; i<jarray.length(); i++) {
                                        // Each element must be a JSON object. jobj is reused for
                                        // the entry; the root object is not read again after this
                                        // point.
                                        jobj = (JSONObject) jarray.get(i);

                                        DeviceInfo info = new DeviceInfo();
                                        info.name = jsongetString("name", jobj);
                                        info.sid = jsongetString("sid", jobj);

                                        list.add(info);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            Log.v(TAG, "JSONException " + e.toString());
                            action_ret = false;
                        }
                    }
                }

                if (listener!=null) {
                    listener.onDeviceGetListDone(action_ret, list, result);
                }
            }
        };

        HttpPostTask postTask = new HttpPostTask(callback);
        String ep  = BackEndDomain+"/v1.1/users/%s/devices";
        String url = String.format(ep, userinfo.email);
        postTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
                , url
                , null
                , CTK
                , userinfo.session_token
        );

    }

    //-----------------------------------------------------------------------------------------
    // LAN APIs
    //-----------------------------------------------------------------------------------------

    public interface CGI_GetDeviceInfoListener {
            void onDeviceInfoReady(boolean sucess, CGIDeviceInfo devinfo, String error);
    }

    public interface CGI_GetRtspInfoListener {
        void onRtspInfoReady(boolean sucess, CGIRtspInfo rtspinfo, String error);
    }

    public interface CGI_AuthListener {
        void onAuthDone(boolean sucess, int error);
    }

    /**
     * The pairing key is sent both as the request's auth value and in the body as
     * zenvivio_pairing_key.
     */
    private void DeviceRegister(String pairing_key, DeviceRegisterInfo info, final CommonListener listener) {
        HttpPostTask.PostCallback callback = new HttpPostTask.PostCallback() {
            @Override
            public void onPostComplete(boolean isok, String result, Headers headerlist, int httpstatus) {
                if (DEBUG) Log.v(TAG, "DeviceRegister: "+isok+" "+result);

                APIResponse apires = new APIResponse(result);
                boolean action_ret = isok && apires.isSuccess();

                if (listener!=null) {
                    listener.onDone(action_ret, result);
                }
            }
        };

        HttpPostTask task = new HttpPostTask(callback);
        String ep  = BackEndDomain+"/v1.1/users/%s/devices";
        String url = String.format(ep, info.userEmail);
        // The body's pairing key comes from info.pairingKey, while the request's auth slot gets
        // the pairing_key argument; the two match only if the caller passes the same value. The
        // target user is info.userEmail rather than a UserInfo.
        String jdata = String.format("{\"orbweb_pairing_key\":\"%s\",\"orbweb_sid\":\"%s\",\"mac_address\":\"%s\",\"password\":\"%s\"}"
                , jsonEscape(info.pairingKey)
                , jsonEscape(info.sid)
                , jsonEscape(info.macAddress)
                , jsonEscape(info.password)
        );
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
                , url
                , jdata
                , CTK
                , pairing_key
        );
    }

    /**
     * Sends a pairing request through the local CGI task, with userid and pairKey as its two
     * arguments. Success needs a reply whose STATUS is 0, and the listener's string is the status
     * as text.
     */
    public void CGI_SendParingReq(String pairKey, String userid, int port, final CommonListener listener) {
        RequestConfig config = new RequestConfig();

        config.type = 1001;    // pairing request
        // The port field of the config is the local socket port the request connects to.
        config.port = port;
        config.listener = new CgiRequestTask.ReqCallback() {
            @Override
            public void onReqComplete(boolean isok, String result) {
                if (isok) {
                    JSONObject jobj;
                    // status stays -1 when the reply cannot be parsed, so the result is reported as a
                    // failure with code "-1".
                    int status = -1;

                    try {
                        jobj = new JSONObject(result);
                        status = jsongetInt("STATUS", jobj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // jsongetInt returns 0 for a missing key, so a reply like {} counts as
                    // success, while {"STATUS":3} gives onDone(false, "3").
                    if (status != 0) {
                        if (listener!=null) listener.onDone(false, String.valueOf(status));
                    }
                    else {
                        if (listener!=null) listener.onDone(true, "0");
                    }
                }
                else {
                    if (listener!=null) listener.onDone(false, "-1");
                }
            }
        };

        CgiRequestTask cmdTask = new CgiRequestTask(config);
        cmdTask.executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR
                , userid
                , pairKey
        );
    }

    /**
     * Reads device details over CGI with no extra arguments. On a transport failure the listener
     * gets an empty CGIDeviceInfo with isok false and the raw result. On a parse failure it gets
     * whatever was filled before the error, plus the exception text.
     */
    public void CGI_GetDeviceInfo(int port, final CGI_GetDeviceInfoListener listener) {
        if (DEBUG) Log.v(TAG, "CGI_GetDeviceInfo ");
        RequestConfig config = new RequestConfig();

        config.type = 1000;    // device info request
        config.port = port;
        config.listener = new CgiRequestTask.ReqCallback() {
            @Override
            public void onReqComplete(boolean isok, String result) {
                if (DEBUG) Log.v(TAG, "onReqComplete "+result);
                CGIDeviceInfo devinfo = new CGIDeviceInfo();
                if (isok) {
                    JSONObject jobj_root;
                    try {
                        jobj_root = new JSONObject(result);

                        // Missing string fields become null through jsongetString rather than
                        // failing the call.
                        devinfo.DeviceType = jsongetString("DeviceType", jobj_root);
                        devinfo.DeviceName = jsongetString("DeviceName", jobj_root);
                        devinfo.SerialNum = jsongetString("SerialNum", jobj_root);
                        devinfo.HardwareVersion = jsongetString("HardwareVersion", jobj_root);
                        devinfo.SoftwareVersion = jsongetString("SoftwareVersion", jobj_root);

                        JSONArray jarray = jobj_root.getJSONArray("Capability");

                        // The Capability entries are read by fixed position: 0 PTZ, 1 video
                        // quality, 2 picture adjustment, then the three yes/no flags at 3 to 5. If
                        // the array is missing or shorter, get throws and the JSON error path is
                        // taken.
                        jsoninsertJSONArray("PTZ", (JSONObject)jarray.get(0), devinfo.PTZ);
                        jsoninsertJSONArray("VIDEO_QUALITY", (JSONObject)jarray.get(1), devinfo.VIDEO_QUALITY);
                        jsoninsertJSONArray("PICTURE_ADJUSTMENT", (JSONObject)jarray.get(2), devinfo.PICTURE_ADJUSTMENT);

                        // Each flag is true only for a value equal to "yes" ignoring case; any
                        // other value, or a missing key, gives false.
                        devinfo.SUPPORT_NOTIFY = jsongetBoolByString("SUPPORT_NOTIFY", (JSONObject)jarray.get(3), "yes");
                        devinfo.SUPPORT_PUSHTOTALK = jsongetBoolByString("SUPPORT_PUSHTOTALK", (JSONObject)jarray.get(4), "yes");
                        devinfo.SUPPORT_FISHEYE = jsongetBoolByString("SUPPORT_FISHEYE", (JSONObject)jarray.get(5), "yes");

                    } catch (JSONException e) {
                        // Returns here so the listener is called once, with failure, and not again
                        // below.
                        if (listener!=null) listener.onDeviceInfoReady(false, devinfo, e.toString());
                        return;
                    }
                }

                if (listener!=null) listener.onDeviceInfoReady(isok, devinfo, result);
            }
        };

        CgiRequestTask cmdTask = new CgiRequestTask(config);
        cmdTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Asks for the live stream list, with id and passwd as the task's arguments. STATUS is stored
     * in the result but does not decide success; isok reflects only the transport and the JSON
     * parsing.
     */
    public void CGI_GetRTSPInfo(int port, String id, String passwd, final CGI_GetRtspInfoListener listener) {
        RequestConfig config = new RequestConfig();

        config.type = 1004;    // alive stream list request
        config.port = port;
        config.listener = new CgiRequestTask.ReqCallback() {
            @Override
            public void onReqComplete(boolean isok, String result) {
                CGIRtspInfo rtspinfo = new CGIRtspInfo();
                if (DEBUG) Log.v(TAG, "CGI_GetRTSPInfo "+isok+" "+result);

                if (isok) {
                    JSONObject jobj_root;
                    try {
                        jobj_root = new JSONObject(result);

                        rtspinfo.MAX_Channels = jsongetInt("MAX_Channels", jobj_root);
                        rtspinfo.STATUS = jsongetInt("STATUS", jobj_root);

                        JSONArray jarray = jsongetJSONArray("AliveUrl", jobj_root);

                        if (jarray != null && jarray.length() > 0) {
                            for (int i=0; i<jarray.length(); i++) {
                                JSONObject jobj = (JSONObject)jarray.get(i);

                                int ch_num = jsongetInt("CHANNEL_ID", jobj);
                                String url = jsongetString("URL", jobj);

                                // Channels are keyed by CHANNEL_ID. A missing id maps to 0, and a
                                // repeated id keeps the last URL.
                                rtspinfo.AliveUrls.put(ch_num, url);
                            }
                        }

                    } catch (JSONException e) {
                        if (listener!=null) listener.onRtspInfoReady(false, rtspinfo, e.toString());
                        return;
                    }
                }

                if (listener!=null) listener.onRtspInfoReady(isok, rtspinfo, result);
            }
        };

        CgiRequestTask cmdTask = new CgiRequestTask(config);
        cmdTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
                , id
                , passwd
        );
    }

    /**
     * Authenticates against the device with id, passwd and optional. The int passed on is -3 when
     * the transport fails or the reply is not valid JSON; otherwise it is the reply's STATUS, with
     * success only for 0. For example, STATUS 2 gives onAuthDone(false, 2).
     */
    public void CGI_Auth(int port, String id, String passwd, String optional, final CGI_AuthListener listener) {
        if (DEBUG) Log.v(TAG, "CGI_Auth "+port+" "+id+" *** "+optional);

        RequestConfig config = new RequestConfig();

        config.type = 1005;    // authentication request
        config.port = port;
        config.listener = new CgiRequestTask.ReqCallback() {
            @Override
            public void onReqComplete(boolean isok, String result) {
                int err = -3;

                if (DEBUG) Log.v(TAG, "CGI_Auth "+isok+" "+result);

                if (isok) {
                    JSONObject jobj_root;
                    try {
                        jobj_root = new JSONObject(result);

                        // Uses getInt rather than jsongetInt, so a missing STATUS throws and is
                        // reported as -3 instead of reading as 0.
                        err = jobj_root.getInt("STATUS");

                        isok = (err == 0);
                    } catch (JSONException e) {
                        if (listener!=null) listener.onAuthDone(false, -3);
                        return;
                    }
                }

                if (listener!=null) listener.onAuthDone(isok, err);
            }
        };

        CgiRequestTask cmdTask = new CgiRequestTask(config);
        cmdTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
                , id
                , passwd
                , optional
        );

    }

    /**
     * Only the value is lowercased, so match must be given in lowercase: a value of "Yes" matches
     * "yes", while a match argument of "Yes" never matches. A missing key yields false.
     */
    public boolean jsongetBoolByString(String key, JSONObject jobj, String match){
      boolean ret = false;
      try {
          String s = jobj.getString(key);
          if (s!=null && s.toLowerCase().equals(match)) {
              ret = true;
          }
      } catch (org.json.JSONException e) {
          ret = false;
      }

      if (DEBUG) Log.v(TAG, "jsongetBoolByString: "+key+" "+ret);
      return ret;
    }

    /**
     * Missing keys and values that cannot be read as a number both return 0, which callers cannot
     * tell from a real 0. org.json also accepts numeric strings, so "5" reads as 5.
     */
    public int jsongetInt(String key, JSONObject jobj){
        try {
            return jobj.getInt(key);
        } catch (org.json.JSONException e) {
            return 0;
        }
    }

    /**
     * Same rules as jsongetInt, for long values.
     */
    public long jsongetLong(String key, JSONObject jobj){
        try {
            return jobj.getLong(key);
        } catch (org.json.JSONException e) {
            return 0;
        }
    }

    /**
     * Parses the value's string form. A missing key gives 0, but a non-numeric string such as
     * "abc" makes parseDouble throw NumberFormatException, which this catch does not cover.
     */
    public double jsongetDouble(String key, JSONObject jobj){
        try {
            return Double.parseDouble(jobj.getString(key));
        } catch (org.json.JSONException e) {
            return 0;
        }
    }

    /**
     * Appends every string in the array under key to al without clearing it first, so calling it
     * twice with the same list duplicates entries. A missing key, or a value that is not an array,
     * is logged whatever DEBUG says and leaves al unchanged. An error part-way through keeps the
     * items already added.
     */
    public void jsoninsertJSONArray(String key, JSONObject jobj, ArrayList<String> al){
        if (DEBUG) Log.d(TAG, "jsoninsertJSONArray " +key);

        try {
            JSONArray jarray = jobj.getJSONArray(key);
            if (jarray != null && jarray.length() > 0) {
                for (int i=0; i<jarray.length(); i++) {
                    String s = jarray.getString(i);
                    if (DEBUG) Log.d(TAG, "Support "+key+":"+s);

                    if(s != null) {
                        al.add(s);
                    }
                }
            }
        } catch (org.json.JSONException e) {
            Log.d(TAG, "jsoninsertJSONArray Error = " + e.toString());
        }

    }

    /**
     * Returns null when the key is missing or the value is not a JSONArray, since the cast failure
     * is caught along with the rest; callers check for null before looping.
     */
    public JSONArray jsongetJSONArray(String key, JSONObject jobj){
        if (DEBUG) Log.d(TAG, "jsongetJSONArray " +key);
        try {
            return (JSONArray)jobj.get(key);
        } catch (Exception e) {
            Log.d(TAG, "jsongetJSONArray Error = " + e.toString());
            return null;
        }
    }


}
