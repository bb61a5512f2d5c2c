// A small stand-in for TUTK's IOTC library (the calls CommApis makes), written for this project
// from its callers.
package com.tutk.IOTC;

import java.util.HashMap;
import java.util.Map;

import standin.Tunnel;

/**
 * IOTC sessions over standin.Tunnel to the device whose uuid is the uid asked for; session ids
 * are the lowest free numbers. Calls before IOTC_Initialize2 or after IOTC_DeInitialize fail.
 */
public class IOTCAPIs {
    private static final Map<Integer, Tunnel> sessions = new HashMap<Integer, Tunnel>();
    private static boolean initialized;

    public static synchronized int IOTC_Initialize2(int udpPort) {
        initialized = true;
        return 0;
    }

    /** Closes every session. */
    public static synchronized int IOTC_DeInitialize() {
        for (Tunnel t : sessions.values()) {
            t.close();
        }
        sessions.clear();
        initialized = false;
        return 0;
    }

    /** The session id, or -1 when not initialized or no device with that uid answers. */
    public static int IOTC_Connect_ByUID(String uid) {
        Tunnel t = Tunnel.open(uid, 10000, null);
        synchronized (IOTCAPIs.class) {
            if (t == null || !initialized) {
                return -1;
            }
            int sid = P2PTunnelAPIs.free(sessions);
            sessions.put(sid, t);
            return sid;
        }
    }

    public static synchronized void IOTC_Session_Close(int sid) {
        Tunnel t = sessions.remove(sid);
        if (t != null) {
            t.close();
        }
    }
}
