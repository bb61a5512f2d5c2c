// A small stand-in for the Orbweb M2M tunnel service of the native library orbwebm2m, written for
// this project from its callers. stubs/native/orbwebm2m.c turns each native method of
// com.zenvivio.m2m.TunnelAPIs into a call of the method of the same name here.
package standin;

import com.zenvivio.m2m.TunnelAPIs;

import java.util.Map;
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
    private static final Map<String, Tunnel> hosts = new ConcurrentHashMap<String, Tunnel>();
    private static final AtomicInteger count = new AtomicInteger();
    private static volatile int configType = TunnelAPIs.TYPE_TCP | TunnelAPIs.TYPE_UDP;
    private static String lanHost;

    /** The stand-in reads no config file. */
    public static int init(String configPath) {
        return 0;
    }

    public static int setConfigPath(String configPath) {
        return 0;
    }

    public static int setConfigType(int type) {
        configType = type;
        return 0;
    }

    /** "0,<server id>" when the device answers within the timeout, else "-1,,..." . */
    public static String startConnClient(final TunnelAPIs api, int timeout, String sid, String rdz) {
        final String id = sid + "_" + count.incrementAndGet();
        Tunnel t = Tunnel.open(timeout, new Runnable() {
            @Override
            public void run() {
                lost(api, id);
            }
        });
        if (t == null) {
            return "-1,,peer did not answer";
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
        Tunnel t = Tunnel.open(timeout, null);
        if (t == null) {
            return -1;
        }
        hosts.put(sid, t);
        return 0;
    }

    public static int stopConnHost(String sid) {
        Tunnel t = hosts.remove(sid);
        return t != null && t.close() ? 0 : -1;
    }

    public static int addHostPortMapping(String peerAddress, String sid, int local, int remote) {
        Tunnel t = hosts.get(sid);
        return t != null && t.map(local, remote) ? 0 : -1;
    }

    public static int delHostPortMapping(String peerAddress, String sid, int local) {
        Tunnel t = hosts.get(sid);
        return t != null && t.unmap(local) ? 0 : -1;
    }

    public static synchronized int startHostLan(String sid) {
        if (lanHost != null) {
            return -1;
        }
        lanHost = sid;
        return 0;
    }

    /** "<ip>:<port>" of the device when it answers on the local network, else "". */
    public static String startClientLan(String[] sids) {
        String peer = Tunnel.peer();
        return Tunnel.reachable(peer, 1000) ? peer + ":80" : "";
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
