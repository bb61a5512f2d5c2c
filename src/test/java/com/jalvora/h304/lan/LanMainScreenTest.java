/*
 * Tests WebViewActivity, the main screen for a device added by IP, with its device menu and
 * HSDeviceDetailActivity. setUp applies setUpLan and then writes the preferences the confirm-by-IP
 * screen leaves behind, so each test starts as if a device had just been confirmed. Page loads are
 * driven by calling the screen's WebViewClient callbacks directly, and the assertions read which
 * of the loading, error and web view layouts is visible. tearDown stops the screen's searches, any
 * H304Device and the heartbeat service, and clears HSApplication's service reference.
 */
package com.jalvora.h304.lan;

import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalvora.h304.R;
import com.jalvora.h304.connect.ZenvivioConnect;
import com.jalvora.h304.filesmodel.HeartbeatService;
import com.jalvora.h304.filesmodel.HSApplication;
import com.jalvora.h304.ui.activities.HSDeviceAddChooseActivity;
import com.jalvora.h304.ui.activities.HSDeviceDetailActivity;
import com.jalvora.h304.ui.activities.WebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import standin.H304Device;

import static com.jalvora.h304.lan.AddDeviceByIpTest.GATEWAY;
import static com.jalvora.h304.lan.AddDeviceByIpTest.IP;
import static com.jalvora.h304.lan.AddDeviceByIpTest.SERIAL;
import static com.jalvora.h304.lan.AddDeviceByIpTest.VERSION;
import static com.jalvora.h304.lan.AddDeviceByIpTest.app;
import static com.jalvora.h304.lan.AddDeviceByIpTest.get;
import static com.jalvora.h304.lan.AddDeviceByIpTest.set;
import static com.jalvora.h304.lan.AddDeviceByIpTest.started;
import static com.jalvora.h304.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen with a device added by IP, on the LAN, and its device menu. */
@RunWith(RobolectricTestRunner.class)
public class LanMainScreenTest {

    /**
     * The url the confirm screen stores for an active device, used here as the saved starting
     * page.
     */
    private static final String LOGIN_URL = GATEWAY + "/index.php?user/login";

    private H304Device device;
    /**
     * Created only by the device menu test, so tearDown destroys it only when set.
     */
    private ServiceController<HeartbeatService> heartbeat;

    @Before
    public void setUp() {
        AddDeviceByIpTest.setUpLan();
        // the device as the confirm-by-IP screen leaves it
        set("connected", true);
        set("h304v", VERSION);
        set("h304SerialNum", SERIAL);
        set("h304IpAddress", IP);
        set("saveGateway", GATEWAY);
        set("webview_url", LOGIN_URL);
    }

    @After
    public void tearDown() {
        // Each test here fails in tearDown if the screen's SADP and mDNS searches are still
        // running after 10 s.
        AddDeviceByIpTest.stopSearches();
        if (device != null) {
            device.stop();
        }
        if (heartbeat != null) {
            heartbeat.destroy();
        }
        // Cleared even after destroy because the reference is static and outlives the service.
        HSApplication.setheartbeatService(null);
    }

    private static int visibility(WebViewActivity screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    /**
     * Builds the screen with isNeedConnect false; the tests that use it start no device and drive
     * the WebViewClient themselves.
     */
    private static WebViewActivity showSaved() {
        Intent intent = new Intent(app(), WebViewActivity.class).putExtra("isNeedConnect", false);
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    /**
     * A plainly built screen with a running device must load the gateway root, store it as
     * webview_url and mark connected. The test then walks the loading, error, reconnect and re-add
     * paths.
     */
    @Test
    public void sadpFindsTheDeviceLoadsItsPageReloadsAndReadds() throws Exception {
        device = AddDeviceByIpTest.startDevice(true);
        WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        WebView web = screen.findViewById(R.id.webview);
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        assertEquals(GATEWAY + "/", shadowOf(web).getLastLoadedUrl());
        assertEquals(GATEWAY + "/", get("webview_url", ""));
        assertEquals(true, get("connected", false));

        WebViewClient client = shadowOf(web).getWebViewClient();
        // Before any good load, a page start shows the loading layout and hides the web view.
        client.onPageStarted(web, GATEWAY + "/", null);
        assertEquals(View.VISIBLE, visibility(screen, R.id.load_layout));
        assertEquals(View.GONE, visibility(screen, R.id.webview_layout));
        // An error reported before onPageFinished turns the finish into the error layout.
        client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", GATEWAY + "/");
        client.onPageFinished(web, GATEWAY + "/");
        assertEquals(View.GONE, visibility(screen, R.id.load_layout));
        assertEquals(View.VISIBLE, visibility(screen, R.id.error_layout));
        assertEquals(View.GONE, visibility(screen, R.id.webview_layout));

        // A different url is loaded first, so the reconnect's reload shows up as getLastLoadedUrl
        // returning to the gateway.
        web.loadUrl("about:blank");
        screen.findViewById(R.id.btn_reconnect).performClick();
        assertEquals(GATEWAY + "/", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, visibility(screen, R.id.load_layout));
        assertEquals(View.GONE, visibility(screen, R.id.error_layout));
        // A finish with no error this time reveals the web view.
        client.onPageFinished(web, GATEWAY + "/");
        assertEquals(View.VISIBLE, visibility(screen, R.id.webview_layout));
        assertEquals(View.GONE, visibility(screen, R.id.error_layout));

        // Re-add clears connected and webview_url and returns to the chooser; the defaults true
        // and "x" prove that both values were written.
        screen.findViewById(R.id.btn_readd).performClick();
        assertEquals(HSDeviceAddChooseActivity.class, started(screen));
        assertTrue(screen.isFinishing());
        assertEquals(false, get("connected", true));
        assertEquals("", get("webview_url", "x"));
    }

    /**
     * Once a first good load is recorded, a later page start skips the loading layout and an error
     * no longer hides the page.
     */
    @Test
    public void afterAFirstGoodLoadErrorsNoLongerCoverThePage() {
        WebViewActivity screen = showSaved();
        WebView web = screen.findViewById(R.id.webview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, GATEWAY + "/", null);
        client.onPageFinished(web, GATEWAY + "/");
        // A start followed by a finish with no error counts as the first good load and stores
        // isFirstSuccess true.
        assertEquals(true, get("isFirstSuccess", false));

        client.onPageStarted(web, GATEWAY + "/", null);
        assertEquals(View.GONE, visibility(screen, R.id.load_layout));
        client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", GATEWAY + "/");
        client.onPageFinished(web, GATEWAY + "/");
        assertEquals(View.GONE, visibility(screen, R.id.error_layout));
        assertEquals(View.VISIBLE, visibility(screen, R.id.webview_layout));
    }

    /**
     * The device menu opens a detail screen built from stored values. Delete returns to the
     * chooser and resets preferences, the heartbeat service, the gateway cookie and the static
     * connection state.
     */
    @Test
    public void deviceMenuShowsDetailsAndDeleteStopsEverythingAndReturnsToChooser() {
        set("h304model", "H304");
        heartbeat = Robolectric.buildService(HeartbeatService.class).create();
        // The static state is set to non-default values so the final wait can see delete bring it
        // back to -1 and false.
        ZenvivioConnect.isNeedReconnect = true;
        ZenvivioConnect.connectType = 2;
        // A cookie for the gateway, which must be gone after delete.
        CookieManager.getInstance().setCookie(GATEWAY + "/", "sid=i3");
        WebViewActivity screen = showSaved();

        // The header's right button opens the menu as a PopupWindow, fetched from the application
        // shadow.
        screen.findViewById(R.id.base_act_right_btn).performClick();
        PopupWindow menu = shadowOf(app()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        menu.getContentView().findViewById(R.id.device_info).performClick();
        Intent detailIntent = shadowOf(screen).getNextStartedActivity();
        assertEquals(HSDeviceDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
        // The detail screen is built from the intent the menu sent, so its four fields show what
        // setUp and h304model stored.
        HSDeviceDetailActivity detail = Robolectric.buildActivity(HSDeviceDetailActivity.class, detailIntent).setup().get();
        assertEquals("H304", ((TextView) detail.findViewById(R.id.tv_device_model)).getText().toString());
        assertEquals(VERSION, ((TextView) detail.findViewById(R.id.tv_device_version)).getText().toString());
        assertEquals(SERIAL, ((TextView) detail.findViewById(R.id.tv_device_serial)).getText().toString());
        assertEquals(IP, ((TextView) detail.findViewById(R.id.tv_device_ip)).getText().toString());

        // Reopens the menu; menu still refers to the popup fetched above, whose content view holds
        // the delete item.
        screen.findViewById(R.id.base_act_right_btn).performClick();
        menu.getContentView().findViewById(R.id.device_delete).performClick();
        assertEquals(HSDeviceAddChooseActivity.class, started(screen));
        assertTrue(screen.isFinishing());
        assertEquals(false, get("connected", true));
        assertEquals("", get("webview_url", "x"));
        // Delete also stops HeartbeatService and removes the gateway's cookie.
        assertEquals(HeartbeatService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertNull(CookieManager.getInstance().getCookie(GATEWAY + "/"));
        // Polled with the looper idled, so the reset may land after the click returns.
        waitFor(() -> ZenvivioConnect.connectType == -1 && !ZenvivioConnect.isNeedReconnect);
    }
}
