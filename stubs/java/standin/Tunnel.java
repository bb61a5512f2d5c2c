// A small stand-in for an internet tunnel to the device (used by the orbwebm2m and TUTK P2P tunnel
// stand-ins), written for this project from its callers.
package standin;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One tunnel to the device at the Java system property "tunnel.peer" (default 127.0.0.1), opened
 * only when that device has the id asked for (the uuid of its get_dev_info answer), as the tunnel
 * services find a device by its id; the device answers while a TCP connect to its port 80
 * succeeds. A port mapping forwards 127.0.0.1:local to peer:remote until it is removed or the
 * tunnel closes. A tunnel with a loss callback checks the device every 5 s and, once it no longer
 * answers, closes and runs the callback.
 */
public class Tunnel {
    public final String peer;
    /** Copy buffer of each forwarded connection, in bytes. */
    public volatile int bufSize = 8192;
    private boolean open = true;
    /** Local port -> its listening socket and the sockets of its live connections. */
    private final Map<Integer, Set<Closeable>> maps = new HashMap<Integer, Set<Closeable>>();

    public static String peer() {
        return System.getProperty("tunnel.peer", "127.0.0.1");
    }

    public static boolean reachable(String peer, int timeoutMs) {
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(peer, 80), timeoutMs);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            close(s);
        }
    }

    /** Whether the device at peer gives one of these ids as its uuid within the timeout. */
    public static boolean hasId(String peer, int timeoutMs, String... ids) {
        try {
            URLConnection c = new URL("http://" + peer + ":80/public/1.1/config?action=get_dev_info").openConnection();
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            try (Scanner body = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
                return body.hasNext() && Arrays.asList(ids).contains(new JSONObject(body.next()).optString("uuid", null));
            }
        } catch (IOException | JSONException e) {
            return false;
        }
    }

    /** The tunnel to the device whose uuid is id, or null when it does not answer within the timeout. */
    public static Tunnel open(String id, int timeoutMs, Runnable onLost) {
        String peer = peer();
        return hasId(peer, timeoutMs, id) ? new Tunnel(peer, onLost) : null;
    }

    private Tunnel(String peer, final Runnable onLost) {
        this.peer = peer;
        if (onLost == null) {
            return;
        }
        Thread watch = new Thread("tunnel-watch") {
            @Override
            public void run() {
                do {
                    try {
                        sleep(5000);
                    } catch (InterruptedException e) {
                        return;
                    }
                } while (isOpen() && reachable(Tunnel.this.peer, 3000));
                if (close()) {
                    onLost.run();
                }
            }
        };
        watch.setDaemon(true);
        watch.start();
    }

    public synchronized boolean isOpen() {
        return open;
    }

    /** Listens on 127.0.0.1:local; false when closed or the port can't be had. */
    public synchronized boolean map(int local, final int remote) {
        if (!open || maps.containsKey(local)) {
            return false;
        }
        final ServerSocket server;
        try {
            server = new ServerSocket(local, 50, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            return false;
        }
        final Set<Closeable> link = ConcurrentHashMap.newKeySet();
        link.add(server);
        maps.put(local, link);
        Thread accept = new Thread("tunnel-" + local + "-" + remote) {
            @Override
            public void run() {
                try {
                    for (;;) {
                        Socket in = server.accept();
                        Socket out = new Socket();
                        synchronized (Tunnel.this) {
                            // a close lets a connection in while it wakes this thread
                            if (server.isClosed()) {
                                close(in);
                                return;
                            }
                            link.add(in);
                            link.add(out);
                        }
                        try {
                            out.connect(new InetSocketAddress(peer, remote), 10000);
                        } catch (IOException e) {
                            end(in, out, link);
                            continue;
                        }
                        pipe(in, out, link);
                        pipe(out, in, link);
                    }
                } catch (IOException e) {
                    // the mapping was removed
                }
            }
        };
        accept.setDaemon(true);
        accept.start();
        return true;
    }

    public synchronized boolean unmap(int local) {
        Set<Closeable> link = maps.remove(local);
        if (link == null) {
            return false;
        }
        for (Closeable c : link) {
            close(c);
        }
        return true;
    }

    /** Removes every mapping; false when it was already closed. */
    public synchronized boolean close() {
        if (!open) {
            return false;
        }
        open = false;
        for (Integer local : maps.keySet().toArray(new Integer[0])) {
            unmap(local);
        }
        return true;
    }

    /** Copies from one side to the other; each side's end is passed on as a half close. */
    private void pipe(final Socket from, final Socket to, final Set<Closeable> link) {
        Thread t = new Thread("tunnel-pipe") {
            @Override
            public void run() {
                byte[] buf = new byte[bufSize];
                try {
                    InputStream in = from.getInputStream();
                    OutputStream out = to.getOutputStream();
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                    to.shutdownOutput();
                    if (!from.isOutputShutdown()) {
                        return;
                    }
                } catch (IOException e) {
                    // either side closed; drop the connection
                }
                end(from, to, link);
            }
        };
        t.setDaemon(true);
        t.start();
    }

    private static void end(Socket a, Socket b, Set<Closeable> link) {
        close(a);
        close(b);
        link.remove(a);
        link.remove(b);
    }

    private static void close(Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
