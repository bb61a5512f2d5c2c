// A small stand-in for the Orbweb M2M tunnel service of the native library orbwebm2m, written for
// this project from its callers. stubs/native/orbwebm2m.c turns each native method of
// com.zenvivio.m2m.TunnelAPIs that the project calls into a call of the method of the same name
// here.
package standin;

import com.zenvivio.m2m.TunnelAPIs;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Client tunnels are named "<SID>_<n>" (TunnelAPIs reads the SID before the first "_"). The peer
 * answers directly, so a tunnel takes the first type its config type allows: LAN for the high
 * speed config (LAN|RELAY), TCP for the normal one (TCP|UDP). A tunnel that ends, by
 * stopConnClient or because the device stopped answering, is reported through
 * clientDisConnectionCB.
 */
public class OrbwebM2M {
    private static final Map<String, Tunnel> clients = new ConcurrentHashMap<String, Tunnel>();
    private static final Map<String, Integer> types = new ConcurrentHashMap<String, Integer>();
    private static final Set<String> hosts = ConcurrentHashMap.newKeySet();
    private static final AtomicInteger count = new AtomicInteger();
    private static volatile int configType = TunnelAPIs.TYPE_TCP | TunnelAPIs.TYPE_UDP;
    private static String lanHost;

    public static int setConfigType(int type) {
        configType = type;
        return 0;
    }

    /** "0,<server id>" when the device whose uuid is sid answers within the timeout, else "-1,,..." . */
    public static String startConnClient(final TunnelAPIs api, int timeout, String sid, String rdz) {
        final String id = sid + "_" + count.incrementAndGet();
        Tunnel t = Tunnel.open(sid, timeout, new Runnable() {
            @Override
            public void run() {
                lost(api, id);
            }
        });
        if (t == null) {
            return "-1,,no device with that id answered";
        }
        types.put(id, configType & -configType);
        clients.put(id, t);
        return "0," + id;
    }

    public static int stopConnClient(TunnelAPIs api, String id) {
        Tunnel t = clients.get(id);
        if (t == null || !t.close()) {
            return -1;
        }
        lost(api, id);
        return 0;
    }

    private static void lost(TunnelAPIs api, String id) {
        Tunnel t = clients.remove(id);
        api.clientDisConnectionCB(id, id, t.peer, types.remove(id));
    }

    public static int addClientPortMapping(String id, int local, int remote) {
        Tunnel t = clients.get(id);
        return t != null && t.map(local, remote) ? 0 : -1;
    }

    public static int delClientPortMapping(String id, int local) {
        Tunnel t = clients.get(id);
        return t != null && t.unmap(local) ? 0 : -1;
    }

    public static int GetClientTunnelConnType(String id) {
        Integer type = types.get(id);
        return type == null ? -1 : type;
    }

    public static String GetClientTunnelPeerAddress(String id) {
        Tunnel t = clients.get(id);
        return t == null ? null : t.peer;
    }

    /** A host registers its SID through the device's side of the service, so it too needs the peer. */
    public static int startConnHost(int timeout, String sid, String rdz) {
        if (!Tunnel.reachable(Tunnel.peer(), timeout)) {
            return -1;
        }
        hosts.add(sid);
        return 0;
    }

    public static int stopConnHost(String sid) {
        return hosts.remove(sid) ? 0 : -1;
    }

    public static synchronized int startHostLan(String sid) {
        if (lanHost != null) {
            return -1;
        }
        lanHost = sid;
        return 0;
    }

    /**
     * "<ip>:<port>" of the device when it answers on the local network with one of the sids as its
     * uuid, else "".
     */
    public static String startClientLan(String[] sids) {
        String peer = Tunnel.peer();
        return Tunnel.hasId(peer, 1000, sids) ? peer + ":80" : "";
    }

    public static synchronized int stopLan() {
        if (lanHost == null) {
            return -1;
        }
        lanHost = null;
        return 0;
    }

    public static String getM2MVersion() {
        return "orbwebm2m-standin-1.0";
    }
}
