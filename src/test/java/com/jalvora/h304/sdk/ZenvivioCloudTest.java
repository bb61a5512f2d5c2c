/*
 * Tests the SDK cloud calls (sign-in, device list and phone list) against a MockWebServer bound to
 * 127.0.0.7. setUp points the manager singleton at the mock with client token CTK1, and tearDown
 * points it elsewhere, because the singleton outlives each test. reply() queues one canned
 * response per call, used in call order. The static await here is shared with the other SDK test
 * classes.
 */
package com.jalvora.h304.sdk;

import android.util.Base64;

import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;
import com.zenvivio.liborbwebiot.DeviceInfo;
import com.zenvivio.liborbwebiot.PhoneInfo;
import com.zenvivio.liborbwebiot.UserInfo;
import com.zenvivio.liborbwebiot.ZenvivioIOTManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.util.List;

import static com.jalvora.h304.Host.waitFor;
import static org.junit.Assert.*;

/** The Zenvivio cloud calls against a sign-in service played by MockWebServer on 127.0.0.7. */
@RunWith(RobolectricTestRunner.class)
public class ZenvivioCloudTest {
    private MockWebServer server;
    /**
     * A process-wide singleton, so each test re-inits it in setUp.
     */
    private final ZenvivioIOTManager iot = ZenvivioIOTManager.getInstance();
    /**
     * Slot 0 holds the success flag, set last, and slot 1 holds the payload.
     */
    private final Object[] got = new Object[2];
    private final UserInfo user = new UserInfo();

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start(InetAddress.getByName("127.0.0.7"), 0);
        iot.init(false, "http://127.0.0.7:" + server.getPort(), "CTK1");
        user.email = "ann@example.com";
        // The quote checks JSON escaping of the sign-in body.
        user.password = "pa\"ss";
    }

    @After
    public void tearDown() throws Exception {
        // Leaves the manager aimed away from the mock that is about to shut down.
        iot.init(false, "https://auth.service.example", null);
        server.shutdown();
    }

    /** Clears got[0], runs the call and idles the main looper until a listener has set got[0] (10 s at most). */
    static void await(Object[] got, Runnable call) {
        // Clearing first means waitFor sees only this call's result, not one left over from an
        // earlier call.
        got[0] = null;
        call.run();
        waitFor(() -> got[0] != null);
    }

    private void reply(int code, String status, String messages) throws Exception {
        // The messages field is a string that itself holds JSON text, not a nested object.
        JSONObject o = new JSONObject().put("api_status", status).put("messages", messages);
        server.enqueue(new MockResponse().setResponseCode(code).setBody(o.toString()));
    }

    private void signIn() {
        await(got, () -> iot.UserSignIn(user, (ok, info) -> { got[1] = info; got[0] = ok; }));
    }

    @Test
    public void signInGivesBase64TokenAndDeviceListFillsHolders() throws Exception {
        reply(200, "success", "{\"session_token\":\"tok-1\"}");
        signIn();
        assertEquals(true, got[0]);
        final UserInfo signed = (UserInfo) got[1];
        // The test expects the returned token to be stored Base64-encoded without line breaks.
        assertEquals(Base64.encodeToString("tok-1".getBytes(), Base64.NO_WRAP), signed.session_token);
        RecordedRequest r = server.takeRequest();
        assertEquals("POST /v1.1/users/session HTTP/1.1", r.getRequestLine());
        // The client token given to init is expected in the -CTK request header.
        assertEquals("CTK1", r.getHeader("Zenvivio-CTK"));
        assertEquals("pa\"ss", new JSONObject(r.getBody().readUtf8()).getString("password"));

        // The reply's key names contain spaces, and the device list keeps its order.
        reply(200, "success", "{\"Device Numbers\":2,\"Devices list\":[{\"name\":\"Home\",\"sid\":\"S1\"},{\"name\":\"Office\",\"sid\":\"S2\"}]}");
        await(got, () -> iot.DeviceGetList(signed, (ok, list, err) -> { got[1] = list; got[0] = ok; }));
        assertEquals(true, got[0]);
        DeviceInfo second = ((List<DeviceInfo>) got[1]).get(1);
        assertEquals("Office S2", second.name + " " + second.sid);
        r = server.takeRequest();
        // The user's email appears in the path as-is.
        assertEquals("/v1.1/users/ann@example.com/devices", r.getPath());
        // The stored encoded token is sent back in the -UTK header.
        assertEquals(signed.session_token, r.getHeader("Zenvivio-UTK"));
    }

    @Test
    public void failingRepliesReportFailure() throws Exception {
        // a refusal in the body, an HTTP error with a success body, a success without a token
        reply(200, "error", "{}");
        reply(500, "success", "{\"session_token\":\"tok-1\"}");
        reply(200, "success", "{\"other\":1}");
        // Each sign-in uses the next queued reply; in all three cases the test expects no token
        // and an error text that mentions api_status.
        for (int i = 0; i < 3; i++) {
            signIn();
            assertEquals("reply " + i, false, got[0]);
            assertNull(((UserInfo) got[1]).session_token);
            assertTrue(((UserInfo) got[1]).error.contains("api_status"));
        }
        // a phone list entry that is not an object is skipped; a refused list call gives an empty list
        reply(200, "success", "[{\"uuid\":\"U1\",\"phone_name\":\"Pixel\"},\"junk\"]");
        reply(200, "error", "[]");
        final PhoneInfo phone = new PhoneInfo();
        phone.email = user.email;
        // The same Runnable is run twice, and each run takes the next queued reply.
        Runnable list = () -> iot.PhoneGetInfo(user, phone, (ok, l) -> { got[1] = l; got[0] = ok; });
        await(got, list);
        assertEquals(true, got[0]);
        assertEquals(1, ((List<PhoneInfo>) got[1]).size());
        assertEquals("Pixel", ((List<PhoneInfo>) got[1]).get(0).phone_name);
        await(got, list);
        assertEquals(false, got[0]);
        // A refusal is expected to give an empty list, not null.
        assertTrue(((List<?>) got[1]).isEmpty());
    }
}
