// A small stand-in for the tinydnssd mDNS library, written for this project from its callers.
// Instead of multicast it sends, about every second while running, a UDP unicast probe
// (java.util.Properties text "service=<type>") to the system property "mdns.host" (default
// 127.0.0.1), port 5353. A device answers with Properties text: name, ip, and its TXT entries
// as "txt.<key>=<value>". The listener gets the whole map, on this resolver's own thread,
// debounceMillis after the last change.
package com.youview.tinydnssd;

import android.content.Context;

import java.io.IOException;
import java.net.DatagramSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import standin.Probe;

public class DiscoverResolver {
    public static final int PORT = 5353;

    public interface Listener {
        void onServicesChanged(Map<String, MDNSDiscover.Result> services);
    }

    private final String serviceType;
    private final Listener listener;
    private final int debounceMillis;
    private final Map<String, Properties> answers = new HashMap<>();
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
        Probe.repeat(socket, "mdns.host", PORT, ("service=" + serviceType + "\n").getBytes(Probe.UTF8), 1000, new Probe.Answers() {
            @Override
            public void received(Properties answer) {
                DiscoverResolver.this.received(answer);
            }
        }, "mdns");
    }

    private synchronized void received(Properties answer) {
        String name = answer.getProperty("name");
        if (name == null || notifier.isShutdown() || answer.equals(answers.put(name, answer))) {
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
