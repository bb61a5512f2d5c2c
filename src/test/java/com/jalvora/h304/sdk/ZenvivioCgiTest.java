/*
 * Tests the SDK's device CGI calls against a local socket that plays the device. serve starts a
 * thread that answers one queued reply per connection, records each request's JSON in seen, and
 * returns the port that the calls are given. Each call goes through await, which returns once the
 * listener sets got[0]; listeners fill got[1] first, so the detail is ready by then. Replies are
 * used in order, so the calls in a test must follow the order of the strings passed to serve.
 */
package com.jalvora.h304.sdk;

import com.zenvivio.liborbwebiot.CGIDeviceInfo;
import com.zenvivio.liborbwebiot.CGIRtspInfo;
import com.zenvivio.liborbwebiot.ZenvivioIOTManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.jalvora.h304.sdk.ZenvivioCloudTest.await;
import static org.junit.Assert.*;

/**
 * The device CGI calls over CgiRequestTask, which always connects to 127.0.0.1 (the local end of a
 * tunnel) on the port passed as "port"; the device side is a socket there on a free port.
 */
@RunWith(RobolectricTestRunner.class)
public class ZenvivioCgiTest {
    /**
     * The device info reply has six one-key Capability objects, with yes/no flags written in mixed
     * case; the first test expects "YES" and "yes" to read as true and "no" as false.
     */
    private static final String INFO = "{\"DeviceName\":\"Cam\",\"SerialNum\":\"SN1\",\"SoftwareVersion\":\"S1\","
            + "\"Capability\":[{\"PTZ\":[\"UP\",\"DOWN\"]},{\"VIDEO_QUALITY\":[\"HD\"]},{\"PICTURE_ADJUSTMENT\":[]},"
            + "{\"SUPPORT_NOTIFY\":\"YES\"},{\"SUPPORT_PUSHTOTALK\":\"no\"},{\"SUPPORT_FISHEYE\":\"yes\"}]}";
    private final ZenvivioIOTManager iot = ZenvivioIOTManager.getInstance();
    /**
     * The server thread writes request bodies here while the test thread reads them, hence the
     * copy-on-write list.
     */
    private final List<String> seen = new CopyOnWriteArrayList<>();
    /**
     * Slot 0 holds the success flag, which the listener sets last, and slot 1 holds the code or
     * parsed holder.
     */
    private final Object[] got = new Object[2];
    /**
     * Counts listener calls, so a test can check that a failure is reported exactly once.
     */
    private int reports;
    private ServerSocket device;

    @After
    public void tearDown() throws Exception {
        device.close();
    }

    /**
     * Answers each connection with one reply framed as CgiRequestTask reads it: little-endian type 1
     * and length, then the JSON and a NUL; in one write, or (split) the header first. The connection
     * stays open until the client closes it.
     */
    private int serve(final boolean split, final String... replies) throws Exception {
        // Port 0 lets the system pick a free port on the loopback address.
        device = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            for (String reply : replies) {
                try (Socket s = device.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    byte[] head = new byte[8];
                    in.readFully(head);
                    // The 8-byte header is two little-endian ints; the one at offset 4 is the body
                    // length, and the type at offset 0 is not checked.
                    byte[] body = new byte[ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt(4)];
                    in.readFully(body);
                    // The last byte (the NUL) is dropped; ISO-8859-1 maps each byte to one char.
                    seen.add(new String(body, 0, body.length - 1, "ISO-8859-1"));
                    // For example, {"STATUS":0} is 12 chars, so json is 13 bytes and the framed
                    // reply is 21 bytes.
                    byte[] json = (reply + "\0").getBytes("ISO-8859-1");
                    byte[] out = ByteBuffer.allocate(8 + json.length).order(ByteOrder.LITTLE_ENDIAN)
                            .putInt(1).putInt(json.length).put(json).array();
                    OutputStream os = s.getOutputStream();
                    // In split mode only the 8-byte header goes first, and the body follows 300 ms
                    // later, so the client must read across two arrivals.
                    os.write(out, 0, split ? 8 : out.length);
                    os.flush();
                    if (split) {
                        Thread.sleep(300);
                        os.write(out, 8, json.length);
                    }
                    // Blocks until the client closes or sends more, keeping the connection open
                    // for the whole call.
                    in.read();
                } catch (Exception e) {
                    // Any failure, including accept on a closed socket, ends the thread and leaves
                    // the remaining replies unused.
                    return;
                }
            }
        });
        // As a daemon, a thread still blocked in accept does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
        return device.getLocalPort();
    }

    private void auth(int port) {
        // The quote in the password checks that the request JSON escapes it; got[1] receives the
        // status code.
        await(got, () -> iot.CGI_Auth(port, "SID_1", "user", "pa\"ss", (ok, e) -> { got[1] = e; got[0] = ok; }));
    }

    private void info(int port) {
        await(got, () -> iot.CGI_GetDeviceInfo(port, (ok, d, err) -> { reports++; got[1] = d; got[0] = ok; }));
    }

    @Test
    public void cgiCallsFillTheirHoldersAndStatusDecides() throws Exception {
        // Three replies, used by the info, RTSP and auth calls in that order.
        int port = serve(false, INFO, "{\"MAX_Channels\":2,\"STATUS\":0,\"AliveUrl\":[{\"CHANNEL_ID\":1,\"URL\":\"rtsp://a/1\"},"
                + "{\"CHANNEL_ID\":2,\"URL\":\"rtsp://a/2\"}]}", "{\"STATUS\":0}");
        info(port);
        assertEquals(true, got[0]);
        CGIDeviceInfo d = (CGIDeviceInfo) got[1];
        assertEquals("SN1 S1 [UP, DOWN]", d.SerialNum + " " + d.SoftwareVersion + " " + d.PTZ);
        assertTrue(d.SUPPORT_NOTIFY && d.SUPPORT_FISHEYE && !d.SUPPORT_PUSHTOTALK);
        assertEquals("DEVICE_INFO_REQ", new JSONObject(seen.get(0)).getString("CMD_ID"));

        await(got, () -> iot.CGI_GetRTSPInfo(port, "admin", "pw", (ok, r, err) -> { got[1] = r; got[0] = ok; }));
        CGIRtspInfo r = (CGIRtspInfo) got[1];
        assertEquals(true, got[0]);
        // get(2) returns the channel-2 URL even though the list has only two entries, so AliveUrls
        // is keyed by CHANNEL_ID.
        assertEquals("2 rtsp://a/2", r.MAX_Channels + " " + r.AliveUrls.get(2));

        auth(port);
        assertEquals(true, got[0]);
        assertEquals(0, got[1]);
        // Index 2 of seen is the auth request, the third connection.
        assertEquals("pa\"ss", new JSONObject(seen.get(2)).getString("PASSWORD"));
    }

    @Test
    public void statusCodesAndFailuresAreReported() throws Exception {
        // The replies go to one auth (5), three pairing calls (0, 2, then non-JSON) and one RTSP
        // call (non-JSON).
        int port = serve(false, "{\"STATUS\":5}", "{\"STATUS\":0}", "{\"STATUS\":2}", "not json", "not json");
        auth(port);
        assertEquals(false, got[0]);
        assertEquals(5, got[1]);
        // Pairing reports its status as a string and succeeds only on "0"; the test expects "-1"
        // for the non-JSON reply.
        for (String want : new String[]{"0", "2", "-1"}) {
            await(got, () -> iot.CGI_SendParingReq("KEY", "user@x", port, (ok, e) -> { got[1] = e; got[0] = ok; }));
            assertEquals(want, got[1]);
            assertEquals(want.equals("0"), got[0]);
        }
        // a stream list that is not JSON is reported once, as a failure
        await(got, () -> iot.CGI_GetRTSPInfo(port, "admin", "pw", (ok, r, err) -> { reports++; got[0] = ok; }));
        assertEquals(false, got[0]);
        assertEquals(1, reports);
        device.close(); // no device on the port: a transport failure
        // With the port closed the connection is refused, and the test expects -3.
        auth(port);
        assertEquals(false, got[0]);
        assertEquals(-3, got[1]);
    }

    @Test
    public void replyWhoseHeaderArrivesAloneAndShortCapabilities() throws Exception {
        // The second reply keeps only PTZ, VIDEO_QUALITY and PICTURE_ADJUSTMENT, then closes the
        // array and object.
        int port = serve(true, INFO, INFO.substring(0, INFO.indexOf(",{\"SUPPORT_NOTIFY")) + "]}");
        info(port);
        assertEquals(true, got[0]);
        assertEquals("Cam", ((CGIDeviceInfo) got[1]).DeviceName);
        info(port); // a Capability list too short to read: one more report, a failure
        assertEquals(false, got[0]);
        // The count covers both info calls: one success plus one failure.
        assertEquals(2, reports);
    }
}
