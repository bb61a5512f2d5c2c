package com.jalvora.h304.sdk;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;

import com.zenvivio.liborbwebiot.ZenvivioIOTManager;
import com.zenvivio.liborbwebiot.ZenvivioLANManager;
import com.zenvivio.liborbwebiot.ZenvivioP2PManager;
import com.zenvivio.m2m.P2PHostManager;
import com.zenvivio.m2m.P2PManager;
import com.zenvivio.m2m.TunnelAPIs;

import org.eclipse.paho.android.service.MqttService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.H304Device;

import static com.jalvora.h304.Host.waitFor;
import static com.jalvora.h304.sdk.ZenvivioCloudTest.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Host-side SDK parts over the stand-ins: the LAN manager, the P2P host, the MQTT messenger. */
@RunWith(RobolectricTestRunner.class)
public class ZenvivioHostTest {
    private static final String ME = "127.0.0.7";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The messenger test uses a third slot for the error text.
     */
    private final Object[] got = new Object[3];
    /**
     * The broker thread appends packet names here while the test thread reads them.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();
    private H304Device device;
    private ServerSocket broker;
    /**
     * Sockets that tests open, closed in tearDown.
     */
    private final List<AutoCloseable> peers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        System.setProperty("tunnel.peer", ME);
        // The last argument, UUID7, is the uuid queried by the LAN and P2P client tests.
        device = new H304Device(ME, "SN0123456789", "H304", "V1.4.0_Build_180114", true, "UUID7");
        device.start();
    }

    @After
    public void tearDown() throws Exception {
        // The managers are released while the device is still up.
        ZenvivioP2PManager.getInstance().ReleaseAllP2PHostManager();
        ZenvivioP2PManager.getInstance().ReleaseAllP2PManager();
        device.stop();
        if (broker != null) broker.close();
        for (AutoCloseable c : peers) c.close();
        System.clearProperty("tunnel.peer");
    }

    @Test
    public void lanListenAndQuery() {
        ZenvivioLANManager lan = new ZenvivioLANManager();
        // Stop before any start returns -1, and so does a second start while already listening.
        assertEquals(-1, lan.StopHostListen());
        assertEquals(0, lan.StartHostListen("SID7"));
        assertTrue(lan.isListening());
        assertEquals(-1, lan.StartHostListen("SID8"));
        assertEquals(0, lan.StopHostListen());
        assertFalse(lan.isListening());
        // With the device's uuid the query maps ME to "80"; without it the map is empty.
        assertEquals("80", lan.QueryClientIP("SID7", "UUID7").get(ME));
        assertTrue(lan.QueryClientIP("SID7").isEmpty());
    }

    @Test
    public void p2pHostConnectsWhenThePeerAnswersOnly() {
        ZenvivioP2PManager p2p = ZenvivioP2PManager.getInstance();
        ZenvivioP2PManager.P2PHost_OnEventListener l = new ZenvivioP2PManager.P2PHost_OnEventListener() {
            // Only onConnect sets got[0], so await waits for the connect result.
            public void onConnect(int result) { got[0] = result; }
            public void onMsg(String msg) { }
            public void onClientInComing(int result, String str, String ip) { }
        };
        await(got, () -> p2p.CreateP2PHostFromID(app, "HOST7", "rdz", l));
        assertEquals(0, got[0]);
        assertNotNull(p2p.getP2PHostManager("HOST7"));
        // With the device stopped, the second host's connect fails and HOST8 is not registered.
        device.stop();
        await(got, () -> p2p.CreateP2PHostFromID(app, "HOST8", "rdz", l));
        assertNotEquals(0, got[0]);
        assertNull(p2p.getP2PHostManager("HOST8"));
    }

    @Test
    public void p2pClientFailuresAreReportedAndNotReused() throws Exception {
        ZenvivioP2PManager p2p = ZenvivioP2PManager.getInstance();
        List<Integer> ports = new ArrayList<>(Arrays.asList(80));
        for (int i = 0; i < 2; i++) { // the device has no auth service (port 9001): every call fails
            // The call is run twice, which checks that the first failed manager does not change
            // the second result; each run is expected to report -3.
            await(got, () -> p2p.CreateP2PManagerFromID(app, "UUID7", 6, ME, ports, (r, m) -> got[0] = r, null, "u", "p"));
            assertEquals(-3, got[0]);
        }
        // all hundred local ports a mapping may take are in use
        int first = P2PManager.getLocalPortCount() + 1;
        for (int p = first; p < first + 100; p++) peers.add(new ServerSocket(p, 5, InetAddress.getByName("127.0.0.1")));
        P2PManager m = new P2PManager(app, "UUID7", 6, ME, ports, null);
        await(got, () -> m.StartConnectHost((ok, map, error) -> { got[1] = error; got[0] = ok; }));
        assertEquals(false, got[0]);
        assertEquals(-1, got[1]);
    }

    @Test
    public void p2pConnectsStoppedWhileConnectingLeaveNothingUp() throws Exception {
        // a device that answers its id query only after the client's stop; the next connect works
        ServerSocket slow = new ServerSocket(80, 5, InetAddress.getByName("127.0.0.141"));
        // The timeout keeps answerId from blocking the test for more than 10 s if no query
        // arrives.
        slow.setSoTimeout(10000);
        peers.add(slow);
        System.setProperty("tunnel.peer", "127.0.0.141");
        ZenvivioP2PManager p2p = ZenvivioP2PManager.getInstance();
        // This call is not awaited: the connect runs in the background while answerId blocks on
        // accept.
        p2p.CreateP2PManagerFromID(app, "UUID8", 6, ME, Arrays.asList(80), (r, m) -> got[0] = r, null);
        P2PManager client = p2p.getP2PManager("UUID8", 6);
        // The release runs after the query is read but before it is answered, so the reply arrives
        // after the stop.
        answerId(slow, p2p::ReleaseAllP2PManager);
        // The private task is read by reflection so the test can wait for it to finish.
        AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(client, "mConnectHostAsyncTask");
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(-1, client.getLocalPort(80));
        // No local port stays mapped, and the listener was never called.
        assertNull(got[0]);
        p2p.CreateP2PManagerFromID(app, "UUID8", 6, ME, Arrays.asList(80), (r, m) -> got[0] = r, null);
        answerId(slow, () -> { });
        waitFor(() -> got[0] != null);
        assertEquals(0, got[0]);

        // a peer whose accept queue is full: the host's connect waits until the queue is drained
        ServerSocket full = new ServerSocket(80, 1, InetAddress.getByName("127.0.0.142"));
        peers.add(full);
        for (int i = 0; i < 2; i++) peers.add(new Socket("127.0.0.142", 80));
        System.setProperty("tunnel.peer", "127.0.0.142");
        P2PHostManager host = new P2PHostManager(app, "HOST9", ME);
        host.StartConnectHost(null);
        // Gives the host's connect time to start and block before the stop.
        Thread.sleep(200);
        host.StopConnectHost();
        // Draining the two queued connections lets the waiting connect go through, so the task can
        // finish after the stop.
        full.accept().close();
        full.accept().close();
        AsyncTask<?, ?, ?> hostTask = ReflectionHelpers.getField(host, "mConnectHostAsyncTask");
        waitFor(() -> hostTask.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(-1, new TunnelAPIs().stopConnHost("HOST9")); // no host left registered
    }

    @Test
    public void messengerConnectsSubscribesPublishesAndFrees() throws Exception {
        // The service is built by Robolectric and registered, so the SDK's bindService receives
        // its binder.
        MqttService service = Robolectric.buildService(MqttService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                service.onBind(new Intent()));
        int port = broker();
        ZenvivioIOTManager iot = ZenvivioIOTManager.getInstance();
        await(got, () -> iot.MessangerCreate(app, "tcp://" + ME + ":" + port, "phone7", "u", "p", null, null,
                new ZenvivioIOTManager.MessangerClientListener() {
                    // The client and error are stored before the flag, which releases await.
                    public void onConnectDone(boolean ok, Object client, String error) { got[1] = client; got[2] = error; got[0] = ok; }
                    public void onReConnectDone(String endpoint) { }
                    public void connectionLost(String error) { }
                }));
        // On failure the assertion message shows the error text.
        assertEquals("" + got[2], true, got[0]);
        Object client = got[1];
        await(got, () -> iot.MessengerSubscribe(client, "dev/7", new ZenvivioIOTManager.MessangerSubscribeListener() {
            public void onSubscribeDone(boolean ok, String error) { got[0] = ok; }
            // An arriving message overwrites got[0] with "topic msg", which is what the publish
            // step waits for.
            public void onMessageArrived(String topic, String msg) { got[0] = topic + " " + msg; }
        }));
        assertEquals(true, got[0]);
        // await returns only when the broker echoes the message back through onMessageArrived.
        await(got, () -> assertTrue(iot.MessengerPublish(client, "dev/7", "{\"a\":1}")));
        assertEquals("dev/7 {\"a\":1}", got[0]);
        iot.MessangerFree(client);
        // DISCONNECT is logged on the broker thread, so the test polls for up to 5 s (100 × 50
        // ms).
        for (int i = 0; i < 100 && !log.contains("DISCONNECT"); i++) Thread.sleep(50);
        assertEquals("[CONNECT, SUBSCRIBE dev/7, PUBLISH dev/7, UNSUBSCRIBE dev/7, DISCONNECT]", log.toString());
    }

    /** Answers the next id query that reaches device with the uuid UUID8, after running first. */
    private static void answerId(ServerSocket device, Runnable first) throws Exception {
        try (Socket s = device.accept()) {
            BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
            // Skips the request line and headers up to the blank line that ends them.
            while (!request.readLine().isEmpty()) { }
            first.run();
            // An HTTP/1.0 reply with a JSON body; closing the socket marks the end of the body.
            s.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n{\"uuid\":\"UUID8\"}".getBytes("UTF-8"));
        }
    }

    /** A minimal MQTT 3.1.1 broker (QoS 0) for one client on ME, sending a PUBLISH back when subscribed. */
    private int broker() throws Exception {
        broker = new ServerSocket(0, 5, InetAddress.getByName(ME));
        Thread t = new Thread(() -> {
            try (Socket s = broker.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                OutputStream out = s.getOutputStream();
                String sub = null;
                while (true) {
                    // The packet type is the top four bits of the first byte, and the remaining
                    // length is 7 bits per byte with the high bit meaning more follows; for
                    // example, bytes 0xC1 0x02 give 65 + 2×128 = 193.
                    int type = in.readUnsignedByte() >> 4, len = 0, b, shift = 0;
                    do { b = in.readUnsignedByte(); len |= (b & 127) << shift; shift += 7; } while (b > 127);
                    byte[] body = new byte[len];
                    in.readFully(body);
                    ByteBuffer bb = ByteBuffer.wrap(body);
                    // Only SUBSCRIBE (8) and UNSUBSCRIBE (10) start with a packet id; QoS 0
                    // PUBLISH has none.
                    short id = type == 8 || type == 10 ? bb.getShort() : 0;
                    // PUBLISH, SUBSCRIBE and UNSUBSCRIBE start with a length-prefixed topic; for
                    // other types the name stays empty.
                    byte[] topic = new byte[type == 3 || type == 8 || type == 10 ? bb.getShort() : 0];
                    bb.get(topic);
                    String name = new String(topic, "UTF-8");
                    // The CONNACK is type 2, remaining length 2, no session flag and return code 0
                    // (accepted).
                    if (type == 1) { log.add("CONNECT"); out.write(new byte[]{0x20, 2, 0, 0}); }
                    // A PINGREQ is answered with a PINGRESP.
                    if (type == 12) out.write(new byte[]{(byte) 0xD0, 0});
                    // DISCONNECT ends the thread, and the try closes the socket.
                    if (type == 14) { log.add("DISCONNECT"); return; }
                    if (type == 3) {
                        log.add("PUBLISH " + name);
                        // The echo writes the length as one byte, which matches MQTT's encoding
                        // only for bodies under 128 bytes.
                        if (name.equals(sub)) { out.write(new byte[]{0x30, (byte) len}); out.write(body); }
                    }
                    // The SUBACK echoes the packet id and grants QoS 0; only the last subscribed
                    // topic is kept.
                    if (type == 8) { log.add("SUBSCRIBE " + name); sub = name; out.write(new byte[]{(byte) 0x90, 3, (byte) (id >> 8), (byte) id, 0}); }
                    // The UNSUBACK carries only the packet id, and clearing sub stops further
                    // echoes.
                    if (type == 10) { log.add("UNSUBSCRIBE " + name); sub = null; out.write(new byte[]{(byte) 0xB0, 2, (byte) (id >> 8), (byte) id}); }
                    out.flush();
                }
            } catch (Exception e) {
            }
        });
        // As a daemon, the thread does not keep the JVM alive if no client ever connects.
        t.setDaemon(true);
        t.start();
        return broker.getLocalPort();
    }
}
