// A small stand-in for the H304 storage device, written for this project from the app's calls.
// Plain JDK only. Run: java -cp target/classes standin.H304Device <loopback address> <serial>
//     <model> <version> <activated 0|1> <uuid>
// then each line typed on standard input is pushed as one event to the open event streams.
// It serves HTTP on <address>:80 and answers the discovery probes of the com.hikvision.sadp
// stand-in on <address>:37020 and of the com.youview.tinydnssd stand-in on <address>:5353
// (both in java.util.Properties text). The /rest/ calls need an access_token made as
// ToolUtils.getH304Token() makes it: md5(cid + ts):ts[:userId], cid from the system property
// "h304.cid" (default "YOUR_CLIENT_SECRET"), ts within 300 s of the device clock; else code -1004.
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

public class H304Device {
    public static final int HTTP_PORT = 80;
    public static final int SADP_PORT = 37020;
    public static final int MDNS_PORT = 5353;
    public static final String SERVICE_TYPE = "_http._tcp.";
    public static final int TOKEN_INVALID = -1004;
    /** The device writes on the event stream at least this often (H304AllEventDetector.DEVICE_SEND_SLOT). */
    public static final int EVENT_SEND_SLOT_MILLIS = 50000;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final String address;
    private final String serial;
    private final String model;
    private final String version;
    private final boolean activated;
    private final String uuid;
    private final String cid = System.getProperty("h304.cid", "YOUR_CLIENT_SECRET");
    private volatile long clockOffsetSeconds;
    private final List<Socket> eventStreams = new CopyOnWriteArrayList<>();
    private ServerSocket server;
    private Thread http;
    private DatagramSocket sadpSocket;
    private DatagramSocket mdnsSocket;

    public H304Device(String address, String serial, String model, String version, boolean activated, String uuid) {
        this.address = address;
        this.serial = serial;
        this.model = model;
        this.version = version;
        this.activated = activated;
        this.uuid = uuid;
    }

    public static void main(String[] args) throws IOException {
        H304Device device = new H304Device(args[0], args[1], args[2], args[3], "1".equals(args[4]), args[5]);
        device.start();
        System.out.println("H304 device " + args[1] + " on " + args[0]);
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, UTF8));
        String line;
        while ((line = stdin.readLine()) != null) {
            if (!line.trim().isEmpty()) {
                device.sendEvent(line);
            }
        }
    }

    /** Device clock = system clock + this many seconds (for token expiry tests). */
    public void setClockOffset(long seconds) {
        clockOffsetSeconds = seconds;
    }

    public void start() throws IOException {
        InetAddress ip = InetAddress.getByName(address);
        server = new ServerSocket(HTTP_PORT, 50, ip);
        sadpSocket = new DatagramSocket(new InetSocketAddress(ip, SADP_PORT));
        mdnsSocket = new DatagramSocket(new InetSocketAddress(ip, MDNS_PORT));

        Properties sadp = new Properties();
        sadp.setProperty("ip", address);
        sadp.setProperty("serial", serial);
        sadp.setProperty("desc", model);
        sadp.setProperty("version", version);
        // SADP status byte: 0 is activated, 1 is not (as SadpInfoBean reads it)
        sadp.setProperty("activated", activated ? "0" : "1");
        answerProbes(sadpSocket, "probe", "sadp", sadp);

        Properties mdns = new Properties();
        mdns.setProperty("name", serial + "." + SERVICE_TYPE + "local.");
        mdns.setProperty("ip", address);
        // NsdInfoBean JSON plus one trailing character, which the app strips
        mdns.setProperty("txt.TXT", "{\"DeviceDescription\":" + quote(model) + ",\"DeviceSN\":" + quote(serial)
                + ",\"Activated\":\"" + (activated ? 0 : 1) + "\",\"RemoteUuid\":" + quote(uuid)
                + ",\"SoftwareVersion\":" + quote(version) + "}\u0000");
        answerProbes(mdnsSocket, "service", SERVICE_TYPE, mdns);

        http = new Thread("h304-http") {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket connection = server.accept();
                        new Thread("h304-connection") {
                            @Override
                            public void run() {
                                try {
                                    serve(connection);
                                } catch (IOException e) {
                                    close(connection);
                                }
                            }
                        }.start();
                    }
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        };
        http.start();

        Thread keepAlive = new Thread("h304-event-keepalive") {
            @Override
            public void run() {
                try {
                    while (!server.isClosed()) {
                        Thread.sleep(EVENT_SEND_SLOT_MILLIS);
                        sendEvent("{\"code\":0,\"brief\":\"keepalive\",\"level\":\"info\",\"module\":\"system\"}");
                    }
                } catch (InterruptedException e) {
                    // ends with the JVM
                }
            }
        };
        keepAlive.setDaemon(true);
        keepAlive.start();
    }

    /** Returns once port 80 is shut: a socket blocked in accept is only released when that accept ends. */
    public void stop() {
        close(server);
        try {
            http.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        sadpSocket.close();
        mdnsSocket.close();
        for (Socket s : eventStreams) {
            close(s);
        }
        eventStreams.clear();
    }

    /** Pushes one JSON line (CRLF-ended) to every open event stream. */
    public void sendEvent(String jsonLine) {
        byte[] data = (jsonLine + "\r\n").getBytes(UTF8);
        for (Socket s : eventStreams) {
            try {
                synchronized (s) {
                    OutputStream out = s.getOutputStream();
                    out.write((Integer.toHexString(data.length) + "\r\n").getBytes(UTF8));
                    out.write(data);
                    out.write("\r\n".getBytes(UTF8));
                    out.flush();
                }
            } catch (IOException e) {
                eventStreams.remove(s);
                close(s);
            }
        }
    }

    private void answerProbes(final DatagramSocket socket, final String key, final String value, Properties answer)
            throws IOException {
        StringWriter w = new StringWriter();
        answer.store(w, null);
        final byte[] reply = w.toString().getBytes(UTF8);
        new Thread("h304-udp-" + socket.getLocalPort()) {
            @Override
            public void run() {
                byte[] buf = new byte[2048];
                try {
                    while (true) {
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        socket.receive(p);
                        if (value.equals(Probe.read(p).getProperty(key))) {
                            socket.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                        }
                    }
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }.start();
    }

    private void serve(Socket connection) throws IOException {
        InputStream in = new BufferedInputStream(connection.getInputStream());
        String requestLine = readLine(in);
        if (requestLine == null) {
            close(connection);
            return;
        }
        int length = 0;
        String header;
        while ((header = readLine(in)) != null && !header.isEmpty()) {
            if (header.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(header.substring(15).trim());
            }
        }
        for (int i = 0; i < length && in.read() >= 0; i++) {
            // the request body is not used
        }
        String target = requestLine.split(" ")[1];
        int mark = target.indexOf('?');
        String path = mark < 0 ? target : target.substring(0, mark);
        Map<String, String> query = new HashMap<>();
        if (mark >= 0) {
            for (String pair : target.substring(mark + 1).split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        String action = query.get("action");
        OutputStream out = connection.getOutputStream();
        if (path.equals("/public/1.1/config") && "get_dev_info".equals(action)) {
            respond(out, "application/json", "{\"code\":0,\"serialnum\":" + quote(serial) + ",\"Serial_Number\":"
                    + quote(serial) + ",\"active\":" + (activated ? 1 : 0) + ",\"Version\":" + quote(version)
                    + ",\"uuid\":" + quote(uuid) + ",\"uuid_type\":0}");
        } else if ((path.equals("/rest/1.1/config") && "upload_speed_test".equals(action)
                || path.equals("/rest/1.0/event") && "get_event".equals(action)) && !tokenValid(query.get("access_token"))) {
            respond(out, "application/json", "{\"code\":" + TOKEN_INVALID + ",\"msg\":\"invalid access_token\"}");
        } else if (path.equals("/rest/1.1/config") && "upload_speed_test".equals(action)) {
            respond(out, "application/json", "{\"code\":0}");
        } else if (path.equals("/rest/1.0/event") && "get_event".equals(action)) {
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json; charset=utf-8\r\n"
                    + "Transfer-Encoding: chunked\r\n\r\n").getBytes(UTF8));
            out.flush();
            eventStreams.add(connection);
            return;
        } else {
            respond(out, "text/html", "<html><head><title>H304 " + serial + "</title></head><body><h1>" + model
                    + " storage device</h1><p>Serial number: " + serial + "</p></body></html>");
        }
        close(connection);
    }

    private boolean tokenValid(String token) {
        String[] parts = token == null ? new String[0] : token.split(":");
        if (parts.length < 2 || !parts[1].matches("\\d+")) {
            return false;
        }
        long now = System.currentTimeMillis() / 1000 + clockOffsetSeconds;
        return parts[0].equals(md5(cid + parts[1])) && Math.abs(now - Long.parseLong(parts[1])) <= 300;
    }

    private static void respond(OutputStream out, String type, String body) throws IOException {
        byte[] data = body.getBytes(UTF8);
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + type + "; charset=utf-8\r\nContent-Length: " + data.length
                + "\r\nConnection: close\r\n\r\n").getBytes(UTF8));
        out.write(data);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        return b < 0 && line.size() == 0 ? null : new String(line.toByteArray(), UTF8);
    }

    private static String md5(String s) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(UTF8))));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void close(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
