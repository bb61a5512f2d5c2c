// A small stand-in for the tinydnssd mDNS library, written for this project from its callers.
// Instead of multicast it sends, about every second while running, a UDP unicast probe
// (java.util.Properties text "service=<type>") to the system property "mdns.host" (default
// 127.0.0.1), port 5353. A device answers with Properties text: name, ip, and its TXT entries
// as "txt.<key>=<value>". The listener gets the whole map, on this resolver's own thread,
// debounceMillis after the last change.
package com.youview.tinydnssd;

import android.content.Context;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class DiscoverResolver {
    public static final int PORT = 5353;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public interface Listener {
        void onServicesChanged(Map<String, MDNSDiscover.Result> services);
    }

    private final String serviceType;
    private final Listener listener;
    private final int debounceMillis;
    private final Map<String, String> answers = new HashMap<>();
    private final Map<String, MDNSDiscover.Result> services = new HashMap<>();
    private ScheduledExecutorService notifier;
    private ScheduledFuture<?> pending;
    private DatagramSocket socket;

    public DiscoverResolver(Context context, String serviceType, Listener listener, int debounceMillis) {
        this.serviceType = serviceType;
        this.listener = listener;
        this.debounceMillis = debounceMillis;
    }

    public synchronized void start() {
        try {
            socket = new DatagramSocket();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        notifier = Executors.newSingleThreadScheduledExecutor();
        final DatagramSocket s = socket;
        new Thread("mdns") {
            @Override
            public void run() {
                byte[] buf = new byte[4096];
                try {
                    Properties query = new Properties();
                    query.setProperty("service", serviceType);
                    StringWriter w = new StringWriter();
                    query.store(w, null);
                    byte[] probe = w.toString().getBytes(UTF8);
                    InetAddress host = InetAddress.getByName(System.getProperty("mdns.host", "127.0.0.1"));
                    while (true) {
                        s.send(new DatagramPacket(probe, probe.length, host, PORT));
                        long end = System.currentTimeMillis() + 1000;
                        long left;
                        while ((left = end - System.currentTimeMillis()) > 0) {
                            s.setSoTimeout((int) left);
                            DatagramPacket p = new DatagramPacket(buf, buf.length);
                            try {
                                s.receive(p);
                            } catch (SocketTimeoutException e) {
                                break;
                            }
                            received(new String(p.getData(), 0, p.getLength(), UTF8));
                        }
                    }
                } catch (IOException e) {
                    // the socket was closed by stop()
                }
            }
        }.start();
    }

    private synchronized void received(String text) throws IOException {
        Properties answer = new Properties();
        answer.load(new StringReader(text));
        String name = answer.getProperty("name");
        if (name == null || notifier.isShutdown() || text.equals(answers.put(name, text))) {
            return;
        }
        MDNSDiscover.Result result = new MDNSDiscover.Result();
        result.a.ipaddr = answer.getProperty("ip");
        result.txt.dict = new HashMap<>();
        for (String key : answer.stringPropertyNames()) {
            if (key.startsWith("txt.")) {
                result.txt.dict.put(key.substring(4), answer.getProperty(key));
            }
        }
        services.put(name, result);
        if (pending != null) {
            pending.cancel(false);
        }
        pending = notifier.schedule(new Runnable() {
            @Override
            public void run() {
                Map<String, MDNSDiscover.Result> copy;
                synchronized (DiscoverResolver.this) {
                    copy = new HashMap<>(services);
                }
                listener.onServicesChanged(copy);
            }
        }, debounceMillis, TimeUnit.MILLISECONDS);
    }

    public synchronized void stop() {
        socket.close();
        notifier.shutdownNow();
    }
}
