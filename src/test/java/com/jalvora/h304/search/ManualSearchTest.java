/*
 * Exercises the manual search flow on Robolectric: the search screen looks for a device over SADP
 * and mDNS, the choice screen stores the chosen device's addresses, and the connect screen finds
 * the stored serial and opens the login page. Each test starts an H304Device on a loopback IP and
 * sets the sadp.host and mdns.host properties to that IP. It launches screens through start, which
 * records their controllers for tearDown to destroy, and it polls with waitFor because the
 * searches answer on other threads. tearDown then stops the device and waits until both running
 * flags are clear, so no search carries over into the next test.
 */
package com.jalvora.h304.search;

import static com.jalvora.h304.Host.network;
import static com.jalvora.h304.Host.waitFor;
import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvora.h304.R;
import com.jalvora.h304.bean.SadpInfoBean;
import com.jalvora.h304.connect.NsdConnect;
import com.jalvora.h304.connect.SadpConnect;
import com.jalvora.h304.filesmodel.HSApplication;
import com.jalvora.h304.filesmodel.HeartbeatService;
import com.jalvora.h304.ui.activities.HSCaptureActivity;
import com.jalvora.h304.ui.activities.HSH304ManualSearchChoiceActivity;
import com.jalvora.h304.ui.activities.HSH304ManualSearchDeviceActivity;
import com.jalvora.h304.ui.activities.HSHDeviceConnectActivity;
import com.jalvora.h304.ui.activities.WebViewActivity;
import com.jalvora.h304.utils.SharedPreferencesUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.H304Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Search the Wi-Fi for devices (SADP + mDNS), choose one, connect to it by SADP. */
@RunWith(RobolectricTestRunner.class)
public class ManualSearchTest {
    /**
     * Loopback address that the device binds to and that both host properties name; tests also
     * bind ports 37020 and 5353 on it themselves to listen for probes.
     */
    static final String IP = "127.0.0.4";
    /**
     * Serial the device reports; the connect tests store it as h304SerialNum so that the connect
     * screen searches for it.
     */
    static final String SN = "SN0400000004";

    /**
     * Device running for the current test, or null when none runs; only startDevice replaces it.
     */
    private H304Device device;
    /**
     * Controllers of every screen started, kept so tearDown can destroy each one and end its
     * searches and timers.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Copy-on-write, because a post may come from a search thread while the test thread reads the
     * list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        // Both flags are static and survive between tests, so each test resets them along with the
        // properties, the heartbeat service and the network type.
        System.setProperty("sadp.host", IP);
        System.setProperty("mdns.host", IP);
        SadpConnect.isRunning = false;
        NsdConnect.isRunning = false;
        HSApplication.setheartbeatService(null);
        network(ConnectivityManager.TYPE_WIFI);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        for (ActivityController<?> c : screens) {
            c.destroy();
        }
        // Stops the device and waits until its two ports are free, so that the next test can bind
        // them again.
        startDevice(null);
        waitFor(() -> !SadpConnect.isRunning && !NsdConnect.isRunning);
    }

    @Subscribe
    public void onEvent(String event) {
        // Records each String posted on the bus, such as h304_online, for later checks.
        events.add(event);
    }

    @Test
    public void searchListsAnH304OnceShowsNextAndStopsBothSearches() throws Exception {
        // Found over both protocols, SADP and mDNS, it is listed once.
        startDevice("H304-H100");
        HSH304ManualSearchDeviceActivity a = start(HSH304ManualSearchDeviceActivity.class, null);
        // The result comes from background searches, so the test polls the label instead of
        // reading it right away.
        waitFor(() -> text(a, R.id.tv_connect).equals(a.getString(R.string.search_success)));
        Button next = a.findViewById(R.id.btn_next);
        assertTrue(next.isEnabled());
        assertEquals(a.getString(R.string.next), next.getText().toString());

        // After the 3 s nothing probes the device any more, neither SADP nor mDNS.
        startDevice(null);
        // Binding the SADP and mDNS ports works only because startDevice waited for the device to
        // release them; any packet that lands here is a probe sent after the search ended.
        DatagramSocket sadp = new DatagramSocket(new InetSocketAddress(IP, 37020));
        DatagramSocket mdns = new DatagramSocket(new InetSocketAddress(IP, 5353));
        try {
            // The 2500 ms wait lets any probe still being sent arrive; assertNoProbe then only
            // checks what is already queued.
            Thread.sleep(2500);
            assertNoProbe(sadp, "SADP");
            assertNoProbe(mdns, "mDNS");
        } finally {
            sadp.close();
            mdns.close();
        }

        next.performClick();
        Intent choice = shadowOf(a).getNextStartedActivity();
        assertEquals(HSH304ManualSearchChoiceActivity.class.getName(), choice.getComponent().getClassName());
        List<SadpInfoBean> found = (List<SadpInfoBean>) choice.getSerializableExtra("device_data");
        // Both protocols answered for one serial, yet only one entry is handed on.
        assertEquals(1, found.size());
        assertEquals(SN, found.get(0).getSerialNo());
        assertEquals(IP, found.get(0).getIpAddress());
        // The activated H304 as the program hands it on: the choice screen shows it activated.
        HSH304ManualSearchChoiceActivity choose = start(HSH304ManualSearchChoiceActivity.class, choice);
        // d_bl_nor is the activated H304 icon; the choice test shows d_re_nor for a not-activated
        // one.
        assertEquals(R.mipmap.d_bl_nor, imageOf(((ViewGroup) choose.findViewById(R.id.ll_device_list)).getChildAt(0)));
    }

    @Test
    public void searchListsAnH304ThatOnlyMdnsReaches() throws Exception {
        // Nothing listens at the SADP host, so a device can only be found through mDNS.
        System.setProperty("sadp.host", "127.0.0.161"); // no device answers SADP there
        System.setProperty("mdns.host", "127.0.0.160");
        // This device uses its own address and serial and is not kept in the device field, so the
        // finally block, not tearDown, stops it.
        H304Device d = new H304Device("127.0.0.160", "SN1600000016", "H304", "V1.4.0_Build_180114", true, "QUICKH304UUID1600000016");
        d.start();
        try {
            HSH304ManualSearchDeviceActivity a = start(HSH304ManualSearchDeviceActivity.class, null);
            waitFor(() -> a.findViewById(R.id.btn_next).isEnabled());
            assertEquals(a.getString(R.string.search_success), text(a, R.id.tv_connect));
            a.findViewById(R.id.btn_next).performClick();
            List<SadpInfoBean> found = (List<SadpInfoBean>) shadowOf(a).getNextStartedActivity().getSerializableExtra("device_data");
            // Joining serial and IP into one string makes a failure show both values at once.
            assertEquals("SN1600000016 127.0.0.160", found.get(0).getSerialNo() + " " + found.get(0).getIpAddress());
        } finally {
            d.stop();
        }
    }

    @Test
    public void searchWithoutAnH304ShowsFailAndRetrySearchesAgain() throws Exception {
        // A W100 answers, but it is not an H304, so the search ends in search_h304_fail rather
        // than success.
        startDevice("W100");
        HSH304ManualSearchDeviceActivity a = start(HSH304ManualSearchDeviceActivity.class, null);
        waitFor(() -> text(a, R.id.tv_connect).equals(a.getString(R.string.search_h304_fail)));
        Button retry = a.findViewById(R.id.btn_next);
        assertEquals(a.getString(R.string.retry), retry.getText().toString());
        assertTrue(retry.isEnabled());
        for (int id : new int[]{R.id.search_fail_tip, R.id.rl_tips, R.id.rl_other_add}) {
            assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
        }

        // The H304 is started before retry is clicked, so that the new search can find it.
        startDevice("H304");
        retry.performClick();
        // The click resets the screen at once, before any answer: searching text, a disabled
        // button and the other-add option hidden.
        assertEquals(a.getString(R.string.searching_device), text(a, R.id.tv_connect));
        assertFalse(retry.isEnabled());
        assertEquals(View.GONE, a.findViewById(R.id.rl_other_add).getVisibility());
        waitFor(() -> text(a, R.id.tv_connect).equals(a.getString(R.string.search_success)));
        assertEquals(a.getString(R.string.next), retry.getText().toString());
        assertTrue(retry.isEnabled());
    }

    @Test
    public void choiceShowsEachDeviceAndChoosingOneStoresItAndConnects() {
        ArrayList<SadpInfoBean> devices = new ArrayList<>();
        devices.add(bean("H304", "SN0400000001", "127.0.0.41", (byte) 1)); // SADP: 1 is not activated
        // An H202 with activation byte 0 gets its own model icon, d_bl_nor_202.
        devices.add(bean("H202", "SN0400000002", "127.0.0.42", (byte) 0));
        // The list goes straight into the intent, as the search screen would pass it, so no search
        // runs here.
        Intent intent = new Intent().putExtra("device_data", devices);
        HSH304ManualSearchChoiceActivity a = start(HSH304ManualSearchChoiceActivity.class, intent);
        ViewGroup list = a.findViewById(R.id.ll_device_list);
        assertEquals(2, list.getChildCount());
        assertEquals(R.mipmap.d_re_nor, imageOf(list.getChildAt(0)));
        assertEquals(R.mipmap.d_bl_nor_202, imageOf(list.getChildAt(1)));

        list.getChildAt(1).performClick();
        assertEquals("SN0400000002", SharedPreferencesUtil.getH304Param(a, "h304SerialNum", ""));
        assertEquals("127.0.0.42", SharedPreferencesUtil.getH304Param(a, "h304IpAddress", ""));
        // Every gateway is built from the chosen IP: http on port 80, https on 20443, and
        // devSaveGateway on 2080.
        assertEquals("http://127.0.0.42:80", SharedPreferencesUtil.getH304Param(a, "saveGateway", ""));
        assertEquals("https://127.0.0.42:20443", SharedPreferencesUtil.getH304Param(a, "httpsSaveGateway", ""));
        assertEquals("http://127.0.0.42:2080", SharedPreferencesUtil.getH304Param(a, "devSaveGateway", ""));
        assertEquals(HSHDeviceConnectActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void connectFindsTheStoredSerialGoesOnlineAndEntersTheLoginPage() throws Exception {
        startDevice("H304");
        // The connect screen searches for the stored serial, so it has to be set before the screen
        // starts.
        SharedPreferencesUtil.setH304Param(RuntimeEnvironment.getApplication(), "h304SerialNum", SN);
        HSHDeviceConnectActivity a = start(HSHDeviceConnectActivity.class, null);
        waitFor(() -> text(a, R.id.tv_connect).equals(a.getString(R.string.search_success)));
        assertEquals("http://" + IP + ":80", SharedPreferencesUtil.getH304Param(a, "saveGateway", ""));
        assertEquals(true, SharedPreferencesUtil.getH304Param(a, "connected", false));
        // Going online starts HeartbeatService through the application context, not through the
        // activity.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(service);
        assertEquals(HeartbeatService.class.getName(), service.getComponent().getClassName());
        assertTrue(events.contains("h304_online"));

        // The 3 s timeout after a success leaves the success state alone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Button next = a.findViewById(R.id.btn_next);
        assertEquals(a.getString(R.string.search_success), text(a, R.id.tv_connect));
        assertEquals(a.getString(R.string.enter_skydrive), next.getText().toString());
        assertTrue(next.isEnabled());

        next.performClick();
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // webview_url is saveGateway followed by /index.php?user/login.
        assertEquals("http://" + IP + ":80/index.php?user/login", SharedPreferencesUtil.getH304Param(a, "webview_url", ""));
    }

    @Test
    public void connectWithNoAnswerTimesOutAndRetryOpensTheScanner() {
        // No device is started, so no search gets an answer and only the timeout can end the
        // attempt.
        SharedPreferencesUtil.setH304Param(RuntimeEnvironment.getApplication(), "h304SerialNum", SN);
        HSHDeviceConnectActivity a = start(HSHDeviceConnectActivity.class, null);
        // Exactly 3 s of looper time is enough for the timeout to set search_w100_fail.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Button retry = a.findViewById(R.id.btn_next);
        assertEquals(a.getString(R.string.search_w100_fail), text(a, R.id.tv_connect));
        assertEquals(a.getString(R.string.retry), retry.getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.search_fail_tip).getVisibility());
        assertFalse(events.contains("h304_online"));

        // Retry on this screen opens the scanner and does not search again.
        retry.performClick();
        assertEquals(HSCaptureActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The mDNS search of this screen and the one of a connect share one flag: after this screen's
     * search ended, its stop leaves a running connect search to that search's own stop.
     */
    @Test
    public void eachStopEndsOnlyItsOwnMdnsSearch() throws Exception {
        NsdConnect nsd = NsdConnect.getInstance();
        nsd.searchDeviceByNsd(RuntimeEnvironment.getApplication(), info -> { });
        // Ends the search that was just started, before a second one begins.
        nsd.stopNsd();
        SadpConnect.getInstance().searchDeviceBySadp(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
        // A second stopNsd on the search that has already ended must not end the search the SADP
        // call started; the test then relies on stopSadp to end it.
        nsd.stopNsd();
        SadpConnect.getInstance().stopSadp();
        waitFor(() -> !SadpConnect.isRunning && !NsdConnect.isRunning);
        // Once both flags are clear, nothing may still send to the mDNS port.
        DatagramSocket mdns = new DatagramSocket(new InetSocketAddress(IP, 5353));
        try {
            Thread.sleep(2500);
            assertNoProbe(mdns, "mDNS");
        } finally {
            mdns.close();
        }
    }

    /**
     * Stops the running device stand-in, then starts one of the given model (none when null).
     * A closed UDP socket frees its port only when its receiving thread wakes: wait for that.
     */
    private void startDevice(String model) throws Exception {
        if (device != null) {
            device.stop();
            device = null;
            // Polls by binding both ports; a BindException means the old sockets still hold them.
            waitFor(() -> {
                try {
                    new DatagramSocket(new InetSocketAddress(IP, 37020)).close();
                    new DatagramSocket(new InetSocketAddress(IP, 5353)).close();
                    return true;
                } catch (java.net.BindException e) {
                    return false;
                }
            });
        }
        if (model != null) {
            // Only the model differs between calls; the IP, serial, firmware, activation and UUID
            // stay fixed.
            H304Device d = new H304Device(IP, SN, model, "V1.4.0_Build_180114", true, "QUICKH304UUID0400000004");
            d.start();
            device = d;
        }
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        screens.add(c);
        // Runs tasks posted during setup, so the screen shows its first state before it is
        // returned.
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Compares icons by the mipmap id that Robolectric recorded when the iv_lantern drawable was
     * created.
     */
    static int imageOf(View item) {
        ImageView img = item.findViewById(R.id.iv_lantern);
        return shadowOf(img.getDrawable()).getCreatedFromResId();
    }

    /**
     * Builds a search result as the choice screen receives it; activated is the raw SADP byte.
     */
    static SadpInfoBean bean(String model, String serial, String ip, byte activated) {
        SadpInfoBean b = new SadpInfoBean();
        b.setModel(model);
        b.setSerialNo(serial);
        b.setIpAddress(ip);
        b.setIsActivated(activated);
        return b;
    }

    static void assertNoProbe(DatagramSocket socket, String what) throws Exception {
        // A 1 ms timeout makes receive return almost at once unless a packet is already queued;
        // the timeout exception is the passing case, and any packet at all fails, even one longer
        // than the 2048-byte buffer.
        socket.setSoTimeout(1);
        try {
            socket.receive(new DatagramPacket(new byte[2048], 2048));
            throw new AssertionError(what + " still probes after the search ended");
        } catch (SocketTimeoutException expected) {
        }
    }
}
