package com.jalvora.h304.service;

import static com.jalvora.h304.Host.deviceAt;
import static com.jalvora.h304.Host.waitFor;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.Gson;
import com.jalvora.h304.connect.H304AllEventDetector;
import com.jalvora.h304.connect.NsdConnect;
import com.jalvora.h304.connect.SadpConnect;
import com.jalvora.h304.connect.event.LatestNewsMessage;
import com.jalvora.h304.filesmodel.HSApplication;
import com.jalvora.h304.filesmodel.HeartbeatService;
import com.jalvora.h304.utils.SharedPreferencesUtil;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.plugins.RxJavaPlugins;
import standin.H304Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs HeartbeatService and H304AllEventDetector against a device served on IP, with EventBus
 * posts and news codes gathered into lists.
 */
@RunWith(RobolectricTestRunner.class)
public class HeartbeatServiceTest {
    static final String IP = "127.0.0.6";

    /**
     * Subscribers run on whatever thread posts, which may be a service worker, while the test
     * thread reads, so both lists are copy-on-write.
     */
    private final List<String> posted = new CopyOnWriteArrayList<>();
    /**
     * Holds only the code of each LatestNewsMessage, read through Gson so no getter on the message
     * is needed.
     */
    private final List<Integer> news = new CopyOnWriteArrayList<>();
    /** Tasks the RxJava schedulers were given: the event detector's 53 s watchdog timers. */
    private final List<Runnable> timers = new CopyOnWriteArrayList<>();
    /**
     * Every controller startService makes is destroyed in tearDown, so no heartbeat runs on into
     * the next test.
     */
    private final List<ServiceController<HeartbeatService>> services = new ArrayList<>();
    private Context app;
    private H304Device device;

    @Before
    public void setUp() throws Exception {
        deviceAt(IP);
        app = RuntimeEnvironment.getApplication();
        set("isLogin", true);
        set("h304UserId", "100000");
        set("h304LeadTime", "0");
        set("saveGateway", "http://" + IP + ":80");
        set("h304SerialNum", "SN6");
        set("uuid", "UUID6");
        set("h304v", "V1.4.0_Build_180114");
        // These statics outlive a test in the same sandbox, so each test resets them before the
        // service starts.
        HSApplication.CONNECT_MODE = "sadp";
        HSApplication.setheartbeatService(null);
        HSApplication.bH304ConnectedIsWifi = false;
        SadpConnect.isRunning = false;
        NsdConnect.isRunning = false;
        H304AllEventDetector.disconnect();
        // The handler gets every task RxJava schedules and returns it unchanged, so scheduling
        // still works, but a test can also run a watchdog timer at once.
        RxJavaPlugins.setScheduleHandler(r -> {
            timers.add(r);
            return r;
        });
        device = new H304Device(IP, "SN6", "H304", "V1.4.0_Build_180114", true, "UUID6");
        device.start();
        // Registered only after the device runs. tearDown unregisters it, so later posts never
        // reach this instance's lists.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        shadowOf(Looper.getMainLooper()).idle();
        EventBus.getDefault().unregister(this);
        for (ServiceController<HeartbeatService> s : services) {
            s.destroy();
        }
        HSApplication.setheartbeatService(null);
        H304AllEventDetector.disconnect();
        H304AllEventDetector.cancelReconnectTimer();
        SadpConnect.getInstance().stopSadp();
        device.stop();
        // Puts back RxJava's default scheduling for the next test.
        RxJavaPlugins.setScheduleHandler(null);
    }

    @Subscribe
    public void onPosted(String message) {
        posted.add(message);
    }

    @Subscribe
    public void onNews(LatestNewsMessage message) {
        news.add(new Gson().toJsonTree(message).getAsJsonObject().get("code").getAsInt());
    }

    /** A logged-in phone in sadp mode sends the heartbeat and stores the device online. */
    @Test
    public void heartbeatStoresDeviceOnline() throws Exception {
        set("isOnline", false);
        HeartbeatService service = startService();
        // the stream the heartbeat opens is waited for too, so that no connect outlasts the test
        waitFor(() -> (Boolean) get("isOnline", false) && H304AllEventDetector.hasConnected);
        assertTrue(service.isRunning);
        assertFalse(posted.contains("h304_offline"));
    }

    /** Error paths: a -1004 reply posts token_invalid; three failed tries post h304_offline. */
    @Test
    public void heartbeatReportsInvalidTokenAndUnreachableDevice() throws Exception {
        set("isOnline", true);
        // The device clock is shifted so that it rejects the token, which gives the -1004 reply.
        device.setClockOffset(1000);
        startService();
        waitFor(() -> posted.contains("token_invalid"));
        // token_invalid leaves the stored online flag as it was.
        assertTrue((Boolean) get("isOnline", false));
        assertFalse(posted.contains("h304_offline"));

        set("saveGateway", "http://" + IP + ":81");
        startService();
        waitFor(() -> posted.contains("h304_offline"));
        waitFor(() -> !(Boolean) get("isOnline", true));
        assertFalse(H304AllEventDetector.hasConnected);
    }

    /** A service started while logged out sends the heartbeat once the user logs in and it resumes. */
    @Test
    public void heartbeatStartsAfterLoginOnResume() throws Exception {
        set("isLogin", false);
        set("isOnline", false);
        HeartbeatService service = startService();
        // Gives a logged-out service time to send a heartbeat it must not send.
        Thread.sleep(500);
        assertFalse((Boolean) get("isOnline", true));
        set("isLogin", true);
        service.resume();
        waitFor(() -> (Boolean) get("isOnline", false) && H304AllEventDetector.hasConnected);
    }

    /**
     * Reconnect: h304_offline outside sadp mode runs SADP for 3 s, then TUTK (firmware older
     * than the Zenvivio one); a failure retries after 10 s; SADP finding the device posts
     * h304_online, which stores isOnline true.
     */
    @Test
    public void offlineOutsideSadpModeReconnects() throws Exception {
        set("isLogin", false);
        set("h304v", "V1.3.0_Build_170101");
        set("isOnline", true);
        // In sadp mode h304_offline would not start a reconnect. The stopped device makes the
        // first SADP and TUTK tries both fail.
        HSApplication.CONNECT_MODE = "tutk";
        device.stop();
        HeartbeatService service = startService();

        EventBus.getDefault().post("h304_offline");
        // isOnline is cleared while the post is delivered, before the looper runs.
        assertFalse((Boolean) get("isOnline", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isReconnecting);
        assertTrue(SadpConnect.isRunning);

        // Moves the paused main clock past the 3 s SADP window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> !SadpConnect.isRunning);
        // the TUTK attempt fails (nothing answers) and the retry is queued 10 s ahead
        waitFor(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
        // Next task time minus now must be exactly 10000 ms, the retry delay.
        assertEquals(10000, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis()
                - SystemClock.uptimeMillis());
        assertTrue(service.isReconnecting);

        device.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor(() -> (Boolean) get("isOnline", false) && !service.isReconnecting);
        assertEquals("sadp", HSApplication.CONNECT_MODE);
        // A device found by SADP counts as a Wi-Fi connection.
        assertTrue(HSApplication.bH304ConnectedIsWifi);
        // the 3 s SADP timeout that follows a success is ignored
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Thread.sleep(500);
        assertEquals("sadp", HSApplication.CONNECT_MODE);
        assertEquals("http://" + IP + ":80", get("saveGateway", ""));
    }

    /** Destroying the service ends its reconnect cycle: the SADP search stops and no later step is queued. */
    @Test
    public void destroyedServiceEndsItsReconnectCycle() throws Exception {
        set("isLogin", false);
        set("h304v", "V1.3.0_Build_170101");
        HSApplication.CONNECT_MODE = "tutk";
        device.stop();
        ServiceController<HeartbeatService> c = Robolectric.buildService(HeartbeatService.class).create();
        EventBus.getDefault().post("h304_offline");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SadpConnect.isRunning);

        c.destroy();
        waitFor(() -> !SadpConnect.isRunning && !NsdConnect.isRunning);
        // 0 means nothing is left queued on the main looper.
        assertEquals(0, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());
    }

    /**
     * The heartbeat opens the event stream; a refresh (-10000) on opening; userlog lines
     * for the stored user (100000 also user 0's); the watchdog reopens a silent stream; h304_offline
     * closes it.
     */
    @Test
    public void eventStreamFollowsTheDevice() throws Exception {
        startService();
        waitFor(() -> news.size() == 1);
        assertEquals(Integer.valueOf(H304AllEventDetector.NOTIFY_LIST_REFRESH), news.get(0));
        assertTrue(H304AllEventDetector.hasConnected);

        // the 53 s watchdog fires on the silent stream, as its timer would
        timers.get(timers.size() - 1).run();
        waitFor(() -> news.size() == 2);
        // Reopening a silent stream posts a second refresh.
        assertEquals(Integer.valueOf(-10000), news.get(1));

        // With stored user 100000, code 3 (user 7) and code 4 (module system) are dropped, while 1
        // and 2 (user 0) pass. After the switch to user 7, codes 5 (user 0) and 6 are dropped and
        // 7 passes. That gives [-10000, -10000, 1, 2, 7].
        device.sendEvent(userlog(3, "7"));
        device.sendEvent("{\"code\":4,\"module\":\"system\",\"user_id\":\"100000\"}");
        device.sendEvent(userlog(1, "100000"));
        device.sendEvent(userlog(2, "0"));
        waitFor(() -> news.size() >= 4);
        set("h304UserId", "7");
        device.sendEvent(userlog(5, "0"));
        device.sendEvent(userlog(6, "100000"));
        device.sendEvent(userlog(7, "7"));
        waitFor(() -> news.size() >= 5);
        // Lets any line that was wrongly passed arrive before the exact comparison.
        Thread.sleep(300);
        assertEquals(Arrays.asList(-10000, -10000, 1, 2, 7), news);

        EventBus.getDefault().post("h304_offline");
        // The flag clears while the post is delivered.
        assertFalse(H304AllEventDetector.hasConnected);
        // This host's socket close may not wake a reader blocked in read(): it then hands over the
        // one line already on its way, and its next read fails. No later line may arrive.
        device.sendEvent(userlog(8, "7"));
        Thread.sleep(300);
        device.sendEvent(userlog(9, "7"));
        Thread.sleep(700);
        assertFalse(news.toString(), news.contains(9));
    }

    /**
     * No stream opens without a saved gateway, nor on a token-invalid reply (token_invalid
     * is posted); each leaves a later connect free to open it.
     */
    @Test
    public void eventStreamNeedsAGatewayAndAValidToken() throws Exception {
        set("saveGateway", "");
        // With an empty gateway, connect returns false and opens nothing.
        H304AllEventDetector.init(app);
        assertFalse(H304AllEventDetector.connect());

        set("saveGateway", "http://" + IP + ":80");
        device.setClockOffset(1000);
        H304AllEventDetector.connect();
        waitFor(() -> posted.contains("token_invalid"));
        assertFalse(H304AllEventDetector.hasConnected);
        // A rejected open posts no refresh.
        assertTrue(news.isEmpty());

        device.setClockOffset(0);
        // The same detector connects again, so the rejection left it free.
        H304AllEventDetector.connect();
        waitFor(() -> H304AllEventDetector.hasConnected && news.size() == 1);
    }

    /**
     * A stream the device ends is read to its end and closed; in one chunk, a line for
     * another user does not drop the current user's line after it.
     */
    @Test
    public void eventStreamEndedByTheDeviceIsClosed() throws Exception {
        MockWebServer server = new MockWebServer();
        // Both lines come in one chunk. The user 7 line comes first and must not hide the user
        // 100000 line after it.
        server.enqueue(new MockResponse().setChunkedBody(userlog(3, "7") + "\r\n" + userlog(1, "100000") + "\r\n", 1024));
        server.start(InetAddress.getByName("127.0.0.150"), 0);
        try {
            set("saveGateway", "http://127.0.0.150:" + server.getPort());
            H304AllEventDetector.init(app);
            H304AllEventDetector.connect();
            waitFor(() -> news.size() == 2);
            assertEquals(Arrays.asList(-10000, 1), news);
            // The OkHttp thread ends only after the server ends the body and the stream is closed.
            waitFor(() -> !streamRead("127.0.0.150"));
        } finally {
            // Shut down in finally so the port is freed even when an assertion fails.
            server.shutdown();
        }
    }

    /** Whether an OkHttp thread still runs a call to host (it bears the call's URL meanwhile). */
    static boolean streamRead(String host) {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("OkHttp http://" + host)) {
                return true;
            }
        }
        return false;
    }

    /**
     * One userlog line as the device sends it. With user "0" it also reaches stored user 100000.
     */
    static String userlog(int code, String user) {
        return "{\"code\":" + code + ",\"brief\":\"b\",\"level\":\"info\",\"module\":\"userlog\",\"user_id\":\"" + user + "\"}";
    }

    /**
     * Only create() is called, and the controller is kept so tearDown destroys it.
     */
    private HeartbeatService startService() {
        ServiceController<HeartbeatService> c = Robolectric.buildService(HeartbeatService.class).create();
        services.add(c);
        return c.get();
    }

    private void set(String key, Object value) {
        SharedPreferencesUtil.setH304Param(app, key, value);
    }

    private Object get(String key, Object def) {
        return SharedPreferencesUtil.getH304Param(app, key, def);
    }
}
