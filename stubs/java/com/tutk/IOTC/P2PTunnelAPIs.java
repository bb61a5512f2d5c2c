// A small stand-in for TUTK's P2PTunnel agent library, written for this project from its callers.
package com.tutk.IOTC;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import standin.Tunnel;

/**
 * The agent side of TUTK's P2P tunnel over standin.Tunnel: a connect opens a session to the device
 * whose uuid is the uid asked for, and each port mapping forwards 127.0.0.1:local to the device's
 * remote port. Session ids and mapping indexes are the lowest free numbers, shared by all
 * instances; a session whose device stops answering is ended and reported to its instance's
 * callback.
 */
public class P2PTunnelAPIs {
    private static final Map<Integer, Tunnel> sessions = new HashMap<Integer, Tunnel>();
    private static final Map<Integer, String> uids = new HashMap<Integer, String>();
    /** Mapping index -> {session id, local port}. */
    private static final Map<Integer, int[]> mappings = new HashMap<Integer, int[]>();
    private static int maxSessions;

    public interface IP2PTunnelCallback {
        void onTunnelStatusChanged(int nErrorCode, int nSID);

        int onTunnelSessionInfoChanged(sP2PTunnelSessionInfo sObject);
    }

    private final IP2PTunnelCallback callback;

    public P2PTunnelAPIs(IP2PTunnelCallback callback) {
        this.callback = callback;
    }

    /** The stand-in writes no log file. */
    public int P2PTunnelAgent_Set_Log_Path(String path, int maxSize) {
        return 0;
    }

    public int P2PTunnelAgentInitialize(int nMaxConnection) {
        synchronized (sessions) {
            maxSessions = nMaxConnection;
        }
        return 0;
    }

    /** The session id, or -1 when no session is free or no device with that uid answers. */
    public int P2PTunnelAgent_Connect(String uid, byte[] authData, int authLen, int[] errFromDevice) {
        final int[] sid = {-1};
        Tunnel t = Tunnel.open(uid, 10000, new Runnable() {
            @Override
            public void run() {
                P2PTunnelAgent_Disconnect(sid[0]);
                callback.onTunnelStatusChanged(-1, sid[0]);
            }
        });
        if (t == null) {
            return -1;
        }
        synchronized (sessions) {
            if (sessions.size() >= maxSessions) {
                t.close();
                return -1;
            }
            sid[0] = free(sessions);
            sessions.put(sid[0], t);
            uids.put(sid[0], uid);
        }
        // authData and authLen are never sent or checked here, so errFromDevice is always 0; in
        // TUTK's agent the device checks the auth data and reports its refusal there.
        errFromDevice[0] = 0;
        return sid[0];
    }

    /** Sets the copy buffer of the session's connections. */
    public int P2PTunnel_SetBufSize(int nSID, int nBufSize) {
        synchronized (sessions) {
            Tunnel t = sessions.get(nSID);
            if (t == null) {
                return -1;
            }
            t.bufSize = nBufSize;
            return 0;
        }
    }

    /** The mapping index, -1 for an unknown session, -2 when the local port can't be had. */
    public int P2PTunnelAgent_PortMapping(int nSID, int nLocalPort, int nRemotePort) {
        synchronized (sessions) {
            Tunnel t = sessions.get(nSID);
            if (t == null) {
                return -1;
            }
            if (!t.map(nLocalPort, nRemotePort)) {
                return -2;
            }
            int index = free(mappings);
            mappings.put(index, new int[]{nSID, nLocalPort});
            return index;
        }
    }

    public void P2PTunnelAgent_StopPortMapping(int nMapIndex) {
        synchronized (sessions) {
            int[] m = mappings.remove(nMapIndex);
            if (m != null && sessions.containsKey(m[0])) {
                sessions.get(m[0]).unmap(m[1]);
            }
        }
    }

    public int P2PTunnelAgent_Disconnect(int nSID) {
        synchronized (sessions) {
            Tunnel t = sessions.remove(nSID);
            if (t == null) {
                return -1;
            }
            uids.remove(nSID);
            for (Iterator<int[]> it = mappings.values().iterator(); it.hasNext(); ) {
                if (it.next()[0] == nSID) {
                    it.remove();
                }
            }
            t.close();
            return 0;
        }
    }

    /** Ends the sessions to uid. */
    public int P2PTunnelAgent_Connect_Stop(String uid) {
        synchronized (sessions) {
            for (Integer sid : uids.keySet().toArray(new Integer[0])) {
                if (uid.equals(uids.get(sid))) {
                    P2PTunnelAgent_Disconnect(sid);
                }
            }
            return 0;
        }
    }

    static int free(Map<Integer, ?> table) {
        int i = 0;
        while (table.containsKey(i)) {
            i++;
        }
        return i;
    }
}
