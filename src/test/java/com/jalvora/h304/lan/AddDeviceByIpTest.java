package com.jalvora.h304.lan;

import static com.jalvora.h304.Host.deviceAt;
import static com.jalvora.h304.Host.network;
import static com.jalvora.h304.Host.waitFor;
import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvora.h304.R;
import com.jalvora.h304.connect.NsdConnect;
import com.jalvora.h304.connect.SadpConnect;
import com.jalvora.h304.filesmodel.HSApplication;
import com.jalvora.h304.ui.activities.HSConfigureIPActivity;
import com.jalvora.h304.ui.activities.HSDeviceAddChooseActivity;
import com.jalvora.h304.ui.activities.HSDeviceConnectByIpActivity;
import com.jalvora.h304.ui.activities.HSH304ManualSearchDeviceActivity;
import com.jalvora.h304.ui.activities.WebViewActivity;
import com.jalvora.h304.utils.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;


import standin.H304Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chooser, the IP entry and the confirm-by-IP screen, on the LAN. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceByIpTest {

    /**
     * Loopback address the H304Device is started on; setUpLan sends the SADP, mDNS and tunnel
     * probes here through Host.deviceAt.
     */
    static final String IP = "127.0.0.3";
    /**
     * The port-80 gateway the IP entry screen must store as saveGateway; the login url in later
     * tests is built on it.
     */
    static final String GATEWAY = "http://" + IP + ":80";
    /**
     * Serial and version the device reports, which the confirm screen must copy into h304SerialNum
     * and h304v.
     */
    static final String SERIAL = "SNI3LAN000001";
    static final String VERSION = "V1.4.0_Build_180114";

    /**
     * Set only by tests that start a device, so tearDown stops it only when non-null.
     */
    private H304Device device;

    /** The state every test of this package starts from: own loopback address, Wi-Fi, storage granted. */
    static void setUpLan() {
        deviceAt(IP);
        // The running flags are static and persist between tests in one process, so they are reset
        // before any screen is built.
        SadpConnect.isRunning = false;
        NsdConnect.isRunning = false;
        // The heartbeat service reference is static on HSApplication and is cleared for the same
        // reason.
        HSApplication.setheartbeatService(null);
        // Both permissions are granted up front; the storage test revokes storage itself.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // Wi-Fi is the default network; tests that need mobile data switch to it afterwards.
        network(ConnectivityManager.TYPE_WIFI);
    }

    /** Stops the searches a screen started (the stand-ins' threads and sockets). */
    static void stopSearches() {
        // stopSadp is the only stop call made; the wait then needs both the SADP and the mDNS
        // flags to drop within 10 s, or the test fails.
        SadpConnect.getInstance().stopSadp();
        waitFor(() -> !SadpConnect.isRunning && !NsdConnect.isRunning);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * activated selects the branch the confirm screen takes: true gives the login path, false the
     * retry path. The caller must stop the returned device.
     */
    static H304Device startDevice(boolean activated) throws Exception {
        H304Device d = new H304Device(IP, SERIAL, "H304", VERSION, activated, "I3UUID0123456789");
        d.start();
        return d;
    }

    static void set(String key, Object value) {
        // Writes to the same store the screens read, so values set here are what the screens find.
        SharedPreferencesUtil.setH304Param(app(), key, value);
    }

    static Object get(String key, Object defaultValue) {
        // defaultValue comes back when the key is absent, so tests pass the opposite of the
        // expected value: get("connected", true) returning false proves that a screen wrote false.
        return SharedPreferencesUtil.getH304Param(app(), key, defaultValue);
    }

    /**
     * Null when the activity started nothing or the intent names no component. Each call takes one
     * intent off Robolectric's queue, so a second call returns the next one.
     */
    static Class<?> started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent() == null ? null : classOf(next);
    }

    /**
     * A missing class means the app's intent is broken, so it becomes IllegalStateException rather
     * than a quiet null.
     */
    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void setUp() {
        setUpLan();
    }

    @After
    public void tearDown() {
        if (device != null) {
            device.stop();
        }
    }

    /**
     * With connected already true, Wi-Fi add is refused with a toast and starts nothing. IP add
     * then opens the entry screen and resets connected, and on mobile data Wi-Fi add shows the
     * open-Wi-Fi dialog instead.
     */
    @Test
    public void chooserOpensIpEntryAndGuardsTheWifiSearch() {
        set("connected", true);
        HSDeviceAddChooseActivity chooser = Robolectric.buildActivity(HSDeviceAddChooseActivity.class).setup().get();

        chooser.findViewById(R.id.iv_wlan_add).performClick();
        assertEquals(chooser.getString(R.string.delete_current_device), ShadowToast.getTextOfLatestToast());
        assertNull(started(chooser));

        // IP add is not blocked by connected=true, and it clears connected as it opens
        // HSConfigureIPActivity.
        chooser.findViewById(R.id.iv_ip_add).performClick();
        assertEquals(HSConfigureIPActivity.class, started(chooser));
        assertEquals(false, get("connected", true));

        // connected is now false, so the next refusal can only come from the mobile network.
        network(ConnectivityManager.TYPE_MOBILE);
        chooser.findViewById(R.id.iv_wlan_add).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(chooser.getString(R.string.open_wifi_tip), ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        assertNull(started(chooser));
    }

    /**
     * With storage denied, IP add requests the permission and starts nothing. Once storage is
     * granted, Wi-Fi add on Wi-Fi with no device opens the manual search screen.
     */
    @Test
    public void chooserWithoutStorageAsksForItAndOnWifiWithoutDeviceSearches() {
        shadowOf(app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HSDeviceAddChooseActivity chooser = Robolectric.buildActivity(HSDeviceAddChooseActivity.class).setup().get();
        chooser.findViewById(R.id.iv_ip_add).performClick();
        assertNull(started(chooser));
        // requestedPermissions[0] checks that storage is the first permission of the last request.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(chooser).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chooser.findViewById(R.id.iv_wlan_add).performClick();
        assertEquals(HSH304ManualSearchDeviceActivity.class, started(chooser));
    }

    @Test
    public void validIpOfTheDeviceStoresGatewaysAndOpensConfirmByIp() {
        HSConfigureIPActivity entry = Robolectric.buildActivity(HSConfigureIPActivity.class).setup().get();
        EditText field = entry.findViewById(R.id.et_input_ip);
        Button confirm = entry.findViewById(R.id.btn_confirm);
        View clear = entry.findViewById(R.id.img_del);

        // Whitespace only: confirm stays off and the clear icon stays hidden, so blank input
        // counts as empty.
        field.setText("   ");
        assertFalse(confirm.isEnabled());
        assertEquals(View.GONE, clear.getVisibility());
        // An incomplete address shows the clear icon because there is text, but confirm stays off
        // because the text is not a full IP.
        field.setText("127.0.0");
        assertFalse(confirm.isEnabled());
        assertEquals(View.VISIBLE, clear.getVisibility());
        // Clear empties the field and hides itself again.
        clear.performClick();
        assertEquals("", field.getText().toString());
        assertEquals(View.GONE, clear.getVisibility());

        field.setText(IP);
        assertTrue(confirm.isEnabled());
        // Confirm locks the field while the address is checked off the main thread; the wait idles
        // the looper until the next activity is queued.
        confirm.performClick();
        assertFalse(field.isEnabled());
        waitFor(() -> shadowOf(entry).peekNextStartedActivity() != null);
        assertEquals(HSDeviceConnectByIpActivity.class, started(entry));
        assertEquals(IP, get("h304IpAddress", ""));
        assertEquals(GATEWAY, get("saveGateway", ""));
        assertEquals("https://" + IP + ":20443", get("httpsSaveGateway", ""));
        assertEquals("http://" + IP + ":2080", get("devSaveGateway", ""));
    }

    /**
     * Confirm on mobile data raises a dialog and disables confirm, and dismissing the dialog
     * re-enables it. On Wi-Fi an address nobody answers ends in the failure toast, and a
     * Wi-Fi-connected broadcast restores confirm.
     */
    @Test
    public void ipEntryWithoutWifiAsksForItAndAnUnansweredAddressFailsBack() {
        network(ConnectivityManager.TYPE_MOBILE);
        HSConfigureIPActivity entry = Robolectric.buildActivity(HSConfigureIPActivity.class).setup().get();
        EditText field = entry.findViewById(R.id.et_input_ip);
        Button confirm = entry.findViewById(R.id.btn_confirm);
        field.setText(IP);
        confirm.performClick();
        // The dialog is fetched as the latest one Robolectric saw shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(confirm.isEnabled());
        dialog.findViewById(R.id.dialog_negative).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(confirm.isEnabled());

        // loopback's broadcast address: the host refuses to ping it, so no one answers
        network(ConnectivityManager.TYPE_WIFI);
        field.setText("127.255.255.255");
        confirm.performClick();
        String fail = entry.getString(R.string.search_w100_fail);
        // After the fail toast the field is editable again, but confirm stays off, nothing is
        // started and saveGateway stays unset.
        waitFor(() -> fail.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(field.isEnabled());
        assertFalse(confirm.isEnabled());
        assertNull(started(entry));
        assertEquals("", get("saveGateway", ""));

        // confirm comes back when Wi-Fi reports connected again
        Intent wifiUp = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app().sendBroadcast(wifiUp);
        // The broadcast is delivered on the main looper, which must be idled before confirm is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(confirm.isEnabled());
    }

    /**
     * With an active device answering and saveGateway preset, the confirm screen marks connected,
     * copies version and serial, and its next button opens the login page.
     */
    @Test
    public void activeDeviceIsConfirmedAndEntersTheLoginPage() throws Exception {
        device = startDevice(true);
        set("saveGateway", GATEWAY);
        HSDeviceConnectByIpActivity confirm = Robolectric.buildActivity(HSDeviceConnectByIpActivity.class).setup().get();
        Button next = confirm.findViewById(R.id.btn_next);
        // next stays disabled until the device check completes, so its enabling is the point at
        // which to assert.
        waitFor(next::isEnabled);

        assertEquals(true, get("connected", false));
        assertEquals(VERSION, get("h304v", ""));
        assertEquals(SERIAL, get("h304SerialNum", ""));
        assertEquals(confirm.getString(R.string.search_success), ((TextView) confirm.findViewById(R.id.tv_connect)).getText().toString());
        assertEquals(confirm.getString(R.string.enter_skydrive), next.getText().toString());
        next.performClick();
        assertEquals(WebViewActivity.class, started(confirm));
        assertEquals(GATEWAY + "/index.php?user/login", get("webview_url", ""));
    }

    /**
     * An inactive device leads to a retry that returns to IP entry. With the device gone, the same
     * screen shows the failure text and tips.
     */
    @Test
    public void inactiveDeviceAsksToRetryAndSilentAddressShowsTheFailure() throws Exception {
        device = startDevice(false);
        set("saveGateway", GATEWAY);
        HSDeviceConnectByIpActivity inactive = Robolectric.buildActivity(HSDeviceConnectByIpActivity.class).setup().get();
        Button next = inactive.findViewById(R.id.btn_next);
        waitFor(next::isEnabled);
        assertEquals(inactive.getString(R.string.retry), next.getText().toString());
        assertEquals(false, get("connected", true));
        // For an inactive device the tips block stays hidden; it appears only in the no-answer
        // case below.
        assertEquals(View.GONE, inactive.findViewById(R.id.rl_tips).getVisibility());
        next.performClick();
        // Retry goes back to HSConfigureIPActivity.
        assertEquals(HSConfigureIPActivity.class, started(inactive));

        // Stopping the device and nulling the field leaves nothing answering at IP and keeps
        // tearDown from stopping it twice.
        device.stop();
        device = null;
        // A fresh screen against the silent address ends in the failure layout: failure text,
        // retry label, three tip areas visible and connected still false.
        HSDeviceConnectByIpActivity silent = Robolectric.buildActivity(HSDeviceConnectByIpActivity.class).setup().get();
        Button retry = silent.findViewById(R.id.btn_next);
        waitFor(retry::isEnabled);
        assertEquals(silent.getString(R.string.add_device_fail), ((TextView) silent.findViewById(R.id.tv_connect)).getText().toString());
        assertEquals(silent.getString(R.string.retry), retry.getText().toString());
        assertEquals(View.VISIBLE, silent.findViewById(R.id.search_fail_tip).getVisibility());
        assertEquals(View.VISIBLE, silent.findViewById(R.id.rl_tips).getVisibility());
        assertEquals(View.VISIBLE, silent.findViewById(R.id.rl_other_add).getVisibility());
        assertEquals(false, get("connected", true));
    }
}
