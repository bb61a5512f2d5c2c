package com.jalvora.h304.remote;

import static com.jalvora.h304.Host.deviceAt;
import static com.jalvora.h304.Host.network;
import static com.jalvora.h304.Host.waitFor;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jalvora.h304.R;
import com.jalvora.h304.connect.H304AllEventDetector;
import com.jalvora.h304.connect.NsdConnect;
import com.jalvora.h304.connect.SadpConnect;
import com.jalvora.h304.connect.TutkConnect;
import com.jalvora.h304.connect.ZenvivioConnect;
import com.jalvora.h304.constants.ConnectConstants;
import com.jalvora.h304.constants.FileConstants;
import com.jalvora.h304.filesmodel.HSApplication;
import com.jalvora.h304.filesmodel.HeartbeatService;
import com.jalvora.h304.ui.activities.HSCaptureActivity;
import com.jalvora.h304.ui.activities.HSConnectFailActivity;
import com.jalvora.h304.ui.activities.HSH304ShareConnectActivity;
import com.jalvora.h304.ui.activities.WebViewActivity;
import com.jalvora.h304.utils.SharedPreferencesUtil;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.H304Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reaching the device over the Zenvivio and TUTK tunnels, and adding it by QR code. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConnectTest {
    private static final String IP = "127.0.0.5";
    private static final String SERIAL = "SN0123456789";
    /**
     * The uid the device answers to; OTHER_UUID has the same length with no device behind it,
     * which gives the wrong-id cases.
     */
    private static final String UUID = "ABCDEFGHIJ0123456789";
    private static final String OTHER_UUID = "SOMEOTHERDEVICEUID00";
    /**
     * Stored as h304v; the TUTK test replaces it with an older version string to take the TUTK
     * branch.
     */
    private static final String NEW_FIRMWARE = "V1.4.0_Build_180114";

    private Context ctx;
    private H304Device device;
    private ServiceController<HeartbeatService> service;

    @Before
    public void setUp() throws IOException {
        deviceAt(IP);
        ctx = HSApplication.getInstance();
        ZenvivioConnect.connectType = -1;
        HSApplication.CONNECT_MODE = null;
        HSApplication.setheartbeatService(null);
        FileConstants.H304TUTKPORTHTTP = ":8080";
        FileConstants.H304TUTKPORTHTTPS = ":8081";
        SharedPreferencesUtil.setH304Param(ctx, "uuid", UUID);
        SharedPreferencesUtil.setH304Param(ctx, "h304v", NEW_FIRMWARE);
        // a serial the device does not have: SADP and mDNS get no matching answer
        SharedPreferencesUtil.setH304Param(ctx, "h304SerialNum", "SN9999999999");
        // The device runs in every test; tests that need silence stop it themselves.
        device = startDevice();
    }

    @After
    public void tearDown() {
        // Each connection kind is stopped whichever path the test used; TUTK only when it reports
        // running.
        ZenvivioConnect.stopConnect();
        if (TutkConnect.isRunning()) {
            TutkConnect.stopPortMapping();
        }
        SadpConnect.getInstance().stopSadp();
        H304AllEventDetector.disconnect();
        if (service != null) {
            service.destroy();
        }
        HSApplication.setheartbeatService(null);
        device.stop();
        // lets results of tasks still under way arrive, so none is left pending for the next test
        waitFor(() -> false, 500);
    }

    private static H304Device startDevice() throws IOException {
        H304Device d = new H304Device(IP, SERIAL, "H304", NEW_FIRMWARE, true, UUID);
        d.start();
        return d;
    }

    @Test
    public void qrFrameStoresTheUidAndOpensShareConnect() throws Exception {
        SharedPreferencesUtil.setH304Param(ctx, "uuid", "");
        HSCaptureActivity capture = Robolectric.buildActivity(HSCaptureActivity.class, new Intent()).setup().get();
        // The activity's camera is read by reflection for the preview size the frame must match.
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // the device's code: one character, then the uid's two halves swapped
        shadowOf(camera).invokePreviewCallback(qrFrame("H0123456789ABCDEFGHIJ", size.width, size.height));

        // With the leading H dropped, 0123456789 and ABCDEFGHIJ swap back to ABCDEFGHIJ0123456789,
        // which must be the stored uuid.
        assertEquals(UUID, SharedPreferencesUtil.getH304Param(ctx, "uuid", ""));
        Intent next = shadowOf(capture).getNextStartedActivity();
        assertEquals(HSH304ShareConnectActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(capture.isFinishing());
    }

    @Test
    public void captureKeepsScanningFramesWithoutADeviceCode() throws Exception {
        SharedPreferencesUtil.setH304Param(ctx, "uuid", "");
        HSCaptureActivity capture = Robolectric.buildActivity(HSCaptureActivity.class, new Intent()).setup().get();
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A blank frame of NV21 size holds no code; the next frame holds a QR code that is not a
        // device code.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        shadowOf(camera).invokePreviewCallback(qrFrame("http://example", size.width, size.height));

        // Neither frame stores a uuid, starts a screen or finishes the capture.
        assertEquals("", SharedPreferencesUtil.getH304Param(ctx, "uuid", ""));
        assertNull(shadowOf(capture).getNextStartedActivity());
        assertTrue(!capture.isFinishing());
    }

    /**
     * Codes are gathered in one list across the first connect and the reconnect, so later checks
     * use lastIndexOf.
     */
    @Test
    public void zenvivioTunnelReachesTheDeviceAndReconnectsAfterALoss() throws Exception {
        List<Integer> got = new CopyOnWriteArrayList<>();
        ZenvivioConnect.startConnect(ctx, recorder(got));
        // 1496 must arrive within 15 s, and 1497 must not have been sent.
        assertTrue(waitFor(() -> got.contains(1496), 15000));
        assertTrue(!got.contains(1497));

        String gateway = (String) SharedPreferencesUtil.getH304Param(ctx, "saveGateway", "");
        // The tunnel's http side is the fixed local port 8080; the https and dev ports are only
        // checked to be numbers.
        assertEquals("http://127.0.0.1:8080", gateway);
        assertTrue(((String) SharedPreferencesUtil.getH304Param(ctx, "httpsSaveGateway", "")).matches("https://127\\.0\\.0\\.1:\\d+"));
        assertTrue(((String) SharedPreferencesUtil.getH304Param(ctx, "devSaveGateway", "")).matches("http://127\\.0\\.0\\.1:\\d+"));
        assertEquals("127.0.0.1", SharedPreferencesUtil.getH304Param(ctx, "h304IpAddress", ""));
        assertEquals("zenvivio", HSApplication.CONNECT_MODE);
        // A real HTTP GET through the gateway must return a page containing the device's serial,
        // so the tunnel does reach it.
        assertTrue(httpGet(gateway + "/").contains(SERIAL));

        // the device goes away and comes back: the tunnel is rebuilt and checked again
        device.stop();
        // connectType falling to -1 shows that the loss was noticed.
        assertTrue(waitFor(() -> ZenvivioConnect.connectType == -1, 15000));
        device = startDevice();
        // Holds once a 1496 sits past the first slot of the shared list.
        assertTrue(waitFor(() -> got.lastIndexOf(1496) > 0, 15000));
        assertTrue(httpGet(gateway + "/").contains(SERIAL));
    }

    /**
     * Wrong uid first, then the right uid with the device stopped; both runs must end in 1497 and
     * never 1496.
     */
    @Test
    public void zenvivioPeerThatDoesNotAnswerOrHasAnotherIdGives1497() throws Exception {
        List<Integer> got = new CopyOnWriteArrayList<>();
        // A uid no device answers to.
        SharedPreferencesUtil.setH304Param(ctx, "uuid", OTHER_UUID);
        ZenvivioConnect.startConnect(ctx, recorder(got));
        assertTrue(waitFor(() -> got.contains(1497), 30000));

        SharedPreferencesUtil.setH304Param(ctx, "uuid", UUID);
        device.stop();
        // The same list is reused, so the second run is matched by a 1497 past the first slot.
        ZenvivioConnect.startConnect(ctx, recorder(got));
        assertTrue(waitFor(() -> got.lastIndexOf(1497) > 0, 30000));
        assertTrue(!got.contains(1496));
    }

    /**
     * No network is set here, unlike the Wi-Fi tests; the screen must still reach
     * connected_success within 15 s.
     */
    @Test
    public void shareConnectOnMobileDataConnectsByZenvivioThenOpensLogin() {
        HSH304ShareConnectActivity screen = Robolectric.buildActivity(HSH304ShareConnectActivity.class, new Intent()).setup().get();
        TextView status = screen.findViewById(R.id.tv_connect);
        assertTrue(waitFor(() -> screen.getString(R.string.connected_success).equals(status.getText().toString()), 15000));

        screen.findViewById(R.id.btn_next).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8080/index.php?user/login", SharedPreferencesUtil.getH304Param(ctx, "webview_url", ""));
    }

    /**
     * On Wi-Fi the screen starts SADP first; with no matching serial it goes on by Zenvivio once 3
     * s of looper time have passed.
     */
    @Test
    public void shareConnectOnWifiFallsBackFromSadpToZenvivioAfterThreeSeconds() {
        network(ConnectivityManager.TYPE_WIFI);
        HSH304ShareConnectActivity screen = Robolectric.buildActivity(HSH304ShareConnectActivity.class, new Intent()).setup().get();
        TextView status = screen.findViewById(R.id.tv_connect);
        assertTrue(SadpConnect.isRunning);
        // At 2.9 s the status still reads connecting; 0.2 s more passes the 3 s mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(screen.getString(R.string.connect_on), status.getText().toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(waitFor(() -> screen.getString(R.string.connected_success).equals(status.getText().toString()), 15000));
        assertEquals("zenvivio", HSApplication.CONNECT_MODE);
    }

    /**
     * Runs full screens with a found serial, then again with a missing one, to check that the
     * later ones still fall back after 3 s.
     */
    @Test
    public void laterConnectScreensWhoseSadpFindsNothingStillFallBackToZenvivio() {
        network(ConnectivityManager.TYPE_WIFI);
        // earlier screens in the process: SADP finds the stored serial
        SharedPreferencesUtil.setH304Param(ctx, "h304SerialNum", SERIAL);
        SharedPreferencesUtil.setH304Param(ctx, "webview_url", "http://" + IP + ":80/");
        ActivityController<HSH304ShareConnectActivity> share = Robolectric.buildActivity(HSH304ShareConnectActivity.class, new Intent()).setup();
        // Each screen is destroyed and its searches awaited before the next is built, so no search
        // carries over.
        assertTrue(waitFor(() -> connected(share.get()), 15000));
        share.destroy();
        waitFor(() -> !SadpConnect.isRunning && !NsdConnect.isRunning);
        ActivityController<WebViewActivity> web = Robolectric.buildActivity(WebViewActivity.class, new Intent()).setup();
        assertTrue(waitFor(() -> ("http://" + IP + ":80/").equals(loaded(web.get())), 15000));
        web.destroy();
        waitFor(() -> !SadpConnect.isRunning && !NsdConnect.isRunning);

        // later screens: SADP finds nothing, so after its 3 s each goes on by Zenvivio
        SharedPreferencesUtil.setH304Param(ctx, "h304SerialNum", "SN9999999999");
        ActivityController<HSH304ShareConnectActivity> laterShare = Robolectric.buildActivity(HSH304ShareConnectActivity.class, new Intent()).setup();
        // Looper time is moved past the 3 s SADP window before the wait for the Zenvivio result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertTrue(waitFor(() -> connected(laterShare.get()), 15000));
        laterShare.destroy();
        WebViewActivity laterWeb = Robolectric.buildActivity(WebViewActivity.class, new Intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        // The later web screen loads the tunnel root, not the saved LAN url.
        assertTrue(waitFor(() -> "http://127.0.0.1:8080/".equals(loaded(laterWeb)), 15000));
    }

    /**
     * True once the status text equals connected_success.
     */
    private static boolean connected(HSH304ShareConnectActivity screen) {
        return screen.getString(R.string.connected_success).equals(((TextView) screen.findViewById(R.id.tv_connect)).getText().toString());
    }

    /**
     * The url last loaded into the screen's WebView, or null before any load.
     */
    private static String loaded(WebViewActivity web) {
        return shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    /**
     * With the device stopped, share-connect finishes itself within 30 s and starts
     * HSConnectFailActivity, whose reconnect opens the QR scanner.
     */
    @Test
    public void shareConnectZenvivioFailureOpensFailScreenWhoseReconnectScans() {
        device.stop();
        HSH304ShareConnectActivity screen = Robolectric.buildActivity(HSH304ShareConnectActivity.class, new Intent()).setup().get();
        assertTrue(waitFor(screen::isFinishing, 30000));
        Intent failed = shadowOf(screen).getNextStartedActivity();
        assertEquals(HSConnectFailActivity.class.getName(), failed.getComponent().getClassName());

        HSConnectFailActivity fail = Robolectric.buildActivity(HSConnectFailActivity.class, failed).setup().get();
        fail.findViewById(R.id.btn_reconnect).performClick();
        assertEquals(HSCaptureActivity.class.getName(), shadowOf(fail).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The saved LAN url is replaced by the tunnel gateway's root, and connected becomes true.
     */
    @Test
    public void webViewOnMobileDataConnectsByZenvivioThenLoadsTheGatewayPage() {
        SharedPreferencesUtil.setH304Param(ctx, "webview_url", "http://" + IP + ":80/");
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, new Intent()).setup().get();
        WebView view = web.findViewById(R.id.webview);
        assertTrue(waitFor(() -> "http://127.0.0.1:8080/".equals(shadowOf(view).getLastLoadedUrl()), 15000));
        assertEquals(true, SharedPreferencesUtil.getH304Param(ctx, "connected", false));
    }

    @Test
    public void heartbeatReconnectUsesTutkForOldFirmware() throws Exception {
        // A version older than NEW_FIRMWARE; the test then expects CONNECT_MODE tutk.
        SharedPreferencesUtil.setH304Param(ctx, "h304v", "V1.3.0_Build_170101");
        service = Robolectric.buildService(HeartbeatService.class).create();
        HeartbeatService heartbeat = service.get();
        // H304_OFFLINE on the default EventBus starts the service's reconnect, and 3.1 s of looper
        // time are advanced after it.
        EventBus.getDefault().post(ConnectConstants.H304_OFFLINE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));

        // Done once the service is no longer reconnecting and isOnline is stored true.
        assertTrue(waitFor(() -> !heartbeat.isReconnecting
                && (boolean) SharedPreferencesUtil.getH304Param(ctx, "isOnline", false), 15000));
        assertEquals("tutk", HSApplication.CONNECT_MODE);
        String gateway = (String) SharedPreferencesUtil.getH304Param(ctx, "saveGateway", "");
        assertEquals("http://127.0.0.1:8080", gateway);
        assertEquals("https://127.0.0.1:8081", SharedPreferencesUtil.getH304Param(ctx, "httpsSaveGateway", ""));
        assertEquals("127.0.0.1", SharedPreferencesUtil.getH304Param(ctx, "h304IpAddress", ""));
        assertTrue(httpGet(gateway + "/").contains(SERIAL));

        TutkConnect.stopPortMapping();
        assertTrue(!TutkConnect.isRunning());
        // the local port stops accepting (a listener closes as its accept thread wakes)
        assertTrue(waitFor(() -> {
            // A refused connection on 8080 shows the mapping is closed; up to 3 s are allowed for
            // that.
            try (Socket s = new Socket("127.0.0.1", 8080)) {
                return false;
            } catch (IOException refused) {
                return true;
            }
        }, 3000));
    }

    /**
     * Same two runs as the Zenvivio case, with TUTK: both must end in 2001, never 2000, and leave
     * no mapping running.
     */
    @Test
    public void tutkPeerThatDoesNotAnswerOrHasAnotherIdGives2001() throws Exception {
        List<Integer> got = new CopyOnWriteArrayList<>();
        SharedPreferencesUtil.setH304Param(ctx, "uuid", OTHER_UUID);
        // getInstance takes the handler that receives the result codes.
        TutkConnect.getInstance(recorder(got)).searchDeviceByTutk();
        assertTrue(waitFor(() -> got.contains(2001), 30000));

        SharedPreferencesUtil.setH304Param(ctx, "uuid", UUID);
        device.stop();
        TutkConnect.getInstance(recorder(got)).searchDeviceByTutk();
        assertTrue(waitFor(() -> got.lastIndexOf(2001) > 0, 30000));
        assertTrue(!got.contains(2000));
        assertTrue(!TutkConnect.isRunning());
    }

    /** A main-thread handler that records the codes it is sent. */
    private static Handler recorder(final List<Integer> got) {
        // Bound to the main looper, so codes are recorded only when that looper is idled, as
        // Host.waitFor does.
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                got.add(msg.what);
            }
        };
    }

    /** The body of a GET of url, read within 5 s. */
    private static String httpGet(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(5000);
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // The \A delimiter reads the whole stream as one token; an empty body yields no token
            // and returns "".
            return s.useDelimiter("\\A").hasNext() ? s.next() : "";
        } finally {
            c.disconnect();
        }
    }

    /** An NV21 preview frame (luminance plane, then neutral chroma) showing text as a QR code. */
    private static byte[] qrFrame(String text, int width, int height) throws Exception {
        // Rendered at the full preview size, so one matrix cell maps to one pixel.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
        // NV21 size is width×height×3/2: 640×480 gives 307200 luminance bytes plus 153600 chroma
        // bytes, 460800 in all.
        byte[] frame = new byte[width * height * 3 / 2];
        // Every chroma byte after the luminance plane is 128, which is neutral colour.
        java.util.Arrays.fill(frame, width * height, frame.length, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // A set module becomes luminance 0 (black) and an unset one 255 (white).
                frame[y * width + x] = code.get(x, y) ? 0 : (byte) 255;
            }
        }
        return frame;
    }
}
