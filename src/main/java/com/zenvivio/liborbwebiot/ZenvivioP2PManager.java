/*
 * Keeps one process-wide registry of peer-to-peer tunnels keyed by device ID, split into a
 * high-speed table and a normal table, plus a table of host-side managers. A connect request looks
 * for a usable tunnel, creates and registers a new P2PManager when none exists, and reports at
 * once if that tunnel is already port-mapped. Otherwise it starts one connect and queues every
 * listener that arrives meanwhile under a device-and-type key, so all of them get the single
 * result. A successful high-speed connect also starts a normal connect when the device has none,
 * and a failed connect drops the tunnel from its table. Lookups pick the best mapped tunnel, and
 * extra ports are mapped by a timed background task.
 */
package com.zenvivio.liborbwebiot;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.util.Log;

import com.zenvivio.m2m.P2PHostManager;
import com.zenvivio.m2m.P2PManager;
import com.zenvivio.m2m.TunnelAPIs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ZenvivioP2PManager {

    private final String TAG = "OrbwebP2PManager";
    /**
     * Created lazily by getInstance. The constructor is public, so code that calls it directly
     * gets a separate registry with its own empty tables.
     */
    private static ZenvivioP2PManager instance;
    /**
     * Holds only tunnels of type P2PTYPE_SPEED_HIGH, with at most one per device ID.
     */
    private HashMap<String, P2PManager> mTunnelListHigh;
    /**
     * Holds tunnels of every other type value, also one per device ID, because putP2PManager and
     * getP2PManager send all non-high types here.
     */
    private HashMap<String, P2PManager> mTunnelListNormal;
    /**
     * Holds the listeners waiting on a connect that is still running. The key is the device ID
     * followed by the decimal type value, so ID "cam7" with type 1 gives "cam71". The entry is
     * removed once the result has been sent to every listener in it.
     */
    private HashMap<String, List<P2P_OnConnectionReadyListener>> mOnGoingP2PMamagerList;
    /**
     * A host manager is added here only after its connect reports 0.
     */
    private HashMap<String, P2PHostManager> mP2PHostManagers;
    public ZenvivioP2PManager(){
        mTunnelListHigh = new HashMap<>();
        mTunnelListNormal = new HashMap<>();
        mOnGoingP2PMamagerList = new HashMap<>();
        mP2PHostManagers = new HashMap<>();
    }

    /**
     * Has no lock, so the lazy creation relies on the first call happening before any other thread
     * calls it.
     */
    public static ZenvivioP2PManager getInstance() {
        if (instance == null)
            instance = new ZenvivioP2PManager();
        return instance;
    }

    /**
     * Returns false both when there is no active network and when the active one is not connected.
     * Both connect overloads call this first and fail with -1 if it returns false.
     */
    public static boolean checkNetwork(Context ctx) {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = connectivityManager.getActiveNetworkInfo();
        return networkinfo != null && networkinfo.isConnected();
    }

    /**
     * Maps one extra local port on a tunnel that is already connected, running in the background.
     * The listener hears from only one of two places: the timeout timer, or onPostExecute. This
     * works because a cancelled AsyncTask runs onCancelled instead of onPostExecute.
     */
    class AsyncMapPort extends AsyncTask<String, Integer, Boolean> {
        private P2PManager mp2p;
        private int mnewport;
        /**
         * A value of 0 or less makes doInBackground use automatic mapping rather than a fixed
         * remote port.
         */
        private int mspecificPort = 0;
        private P2P_CommonListener mlistener;
        public AsyncMapPort(P2PManager p2p, int newport, int specificPort, P2P_CommonListener listener ){
            mp2p = p2p;
            mnewport = newport;
            mspecificPort = specificPort;
            mlistener = listener;

            // cancel the mapping if it is still running after 5 seconds
            new CountDownTimer(5000 , 5000) {
                public void onTick(long millisUntilFinished) {
                }
                public void onFinish() {
                    // Acts only while the task is still running. If the task has already finished,
                    // onPostExecute has already reported the result, and calling onDone(false)
                    // here would report the same call twice.
                    if (getStatus() == Status.RUNNING) {
                        Log.v(TAG,"Async Timeout ");
                        AsyncMapPort.this.cancel(true);
                        if (mlistener != null)
                        {
                            mlistener.onDone(false);
                        }
                    }
                }
            }.start();

        }
        @Override
        protected Boolean doInBackground(String... params) {
            boolean result = false;
            int oport = 0;
            // MapSpecificPort passes a positive specificPort, and MapPort passes 0, which selects
            // the automatic branch.
            if (mspecificPort > 0){
                //specific map port
                oport = mp2p.StartSpecificPortMapping(mp2p.clientP2PServerID, mnewport, mspecificPort );
            }else{
                oport = mp2p.StartPortMapping(mp2p.clientP2PServerID, mnewport, P2PManager.getLocalPortCount());
            }
            // A returned port above 0 counts as success. The pair is stored with the requested
            // local port as the key: a request for 8080 that returns 50001 stores 8080 → 50001.
            if (oport > 0) {
                mp2p.mPortMapList.put(mnewport, oport);
                result = true;
            }
            return result;
        }
        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.v(TAG, "onCancelled ");
        }
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if ( mlistener != null )
                mlistener.onDone(result);

        }
    }


    /**
     * Receives the host-side events that CreateP2PHostFromID forwards from its P2PHostManager.
     */
    public interface P2PHost_OnEventListener {
        void onConnect(int result);
        void onMsg(String msg);
        void onClientInComing(int result, String str, String ipaddress);
    }

    /**
     * result is 0 when a mapped tunnel is handed over, -1 when there is no network or the
     * arguments are invalid (p2pManager is then null), and otherwise the connect error code. In
     * the authenticated overload it is the auth error code passed through unchanged.
     */
    public interface P2P_OnConnectionReadyListener {
        public void onConnect(int result, P2PManager p2pManager);
    }

    public interface P2P_CommonListener {
        public void onDone(boolean result);
    }


    /**
     * Does nothing at all, and does not call the listener, when a host manager already exists for
     * sid. A new manager is stored only when its connect reports 0. A manager whose connect fails
     * is not kept, so a later call for the same sid builds a fresh one.
     */
    public synchronized void CreateP2PHostFromID(final Context context, final String sid , final String authcode, final P2PHost_OnEventListener listener){
        P2PHostManager hostmanager = mP2PHostManagers.get(sid);
        if (hostmanager == null) {
            hostmanager = new P2PHostManager(context.getApplicationContext(), sid, authcode);
            final P2PHostManager hostmanager2 = hostmanager;
            hostmanager2.StartConnectHost(new P2PHost_OnEventListener() {
                @Override
                public void onConnect(int result) {
                    if (result == 0)
                        mP2PHostManagers.put(sid, hostmanager2);
                    listener.onConnect(result);
                }
                @Override
                public void onClientInComing(int result, String str, String ipaddress) {
                    listener.onClientInComing( result, str,ipaddress);
                }
                @Override
                public void onMsg(String msg) {
                    listener.onMsg(msg);
                }
            });
        }
    }

    public synchronized void CreateP2PManagerFromID(final Context ctx,
                                                    String strSID,
                                                    final int p2pType,
                                                    final String HostID,
                                                    final List<Integer> myRemotePortlist,
                                                    final P2P_OnConnectionReadyListener listener,
                                                    final P2PManager.P2P_OnConnectionLostListener ConnLostListener) {
        ZenvivioIOTManager.olog(TAG, "CreateP2PManagerFromID " + p2pType );
        // Both early exits report -1 with a null manager and leave every table untouched.
        if (!checkNetwork(ctx)) {
            if (listener != null) listener.onConnect(-1, null);
            return ;
        }
        if (strSID == null || p2pType < 0 || HostID == null || myRemotePortlist == null || myRemotePortlist.isEmpty()) {
            Log.v(TAG, "CreateP2PManagerFromID Invalid parameters???");
            if (listener != null) listener.onConnect(-1, null);
            return ;
        }
        // Prefers the device's normal tunnel. A high request falls back to the high table when no
        // normal tunnel exists or the normal one is not mapped yet. A normal request keeps an
        // unmapped normal tunnel so it can join or restart that tunnel's connect.
        P2PManager p2p = getP2PManager(strSID, P2PManager.P2PTYPE_SPEED_NORMAL);
        if ((p2p == null || !p2p.isPortMapped()  ) && (p2pType == P2PManager.P2PTYPE_SPEED_HIGH)){
            p2p = getP2PManager(strSID, P2PManager.P2PTYPE_SPEED_HIGH);
        }
        // The new tunnel is registered before it connects, so a second call that arrives during
        // the connect finds it and waits on the same result instead of creating another tunnel.
        if (p2p == null) {
            ZenvivioIOTManager.olog(TAG, "NEW_P2PManager" + p2pType + " "  +  strSID );
            p2p = new P2PManager(ctx.getApplicationContext(), strSID, p2pType, HostID, myRemotePortlist, ConnLostListener);
            putP2PManager( strSID, p2pType, p2p);
        }
        // The connection-lost listener is replaced on every call, so only the most recent caller's
        // listener stays attached to a shared tunnel.
        if (p2p.isPortMapped()) {
            ZenvivioIOTManager.olog(TAG, "CreateP2PManagerFromSID connected:" + p2p.peerRealType +" " + strSID);
            p2p.mP2P_OnConnectionLostListener = ConnLostListener;
            if (listener != null) {
                listener.onConnect(0, p2p);
            }
            return ;
        }

        // The key uses the tunnel's current type rather than p2pType, so a high request that
        // reuses the normal tunnel waits under the normal key.
        final String OnGoingP2PMamagerListID = strSID + String.valueOf(p2p.getCurrentP2PType()) ;
        ZenvivioIOTManager.olog(TAG, "OnGoingP2PMamagerList.get:" + OnGoingP2PMamagerListID);
        List<P2P_OnConnectionReadyListener> listeners = mOnGoingP2PMamagerList.get(OnGoingP2PMamagerListID);
        // No list under this key means no connect is running, so this call starts one and its
        // listener becomes the first waiter.
        if (listeners == null) {
            ZenvivioIOTManager.olog(TAG, ">>>CreateP2PManagerFromSID StartConnectHost: " + strSID +" " + p2p.getCurrentP2PType());
            listeners = new ArrayList<P2P_OnConnectionReadyListener>();
            if (listener != null) listeners.add(listener);
            mOnGoingP2PMamagerList.put(OnGoingP2PMamagerListID , listeners);
            final P2PManager responseManager = p2p;
            p2p.StartConnectHost(new P2PManager.ConnectResultListener() {
                @Override
                public void onConnectComplete(boolean result, HashMap<Integer, Integer> porlist, int errorcode) {
                    ZenvivioIOTManager.olog(TAG, "<<<CreateP2PManagerFromSID onConnectComplete: " + result );
                    if (result)ZenvivioIOTManager.olog(TAG, "Type: " + getInstance().GetClientTunnelConnType(strSID));
                    // Listeners are looked up again at completion time, so those added by later
                    // calls while the connect ran are notified too. A null list means
                    // ReleaseAllP2PManager has already cleared the waiters.
                    List<P2P_OnConnectionReadyListener> connectionReadyListeners = mOnGoingP2PMamagerList.get(OnGoingP2PMamagerListID);
                    if (connectionReadyListeners != null) {
                        for (P2P_OnConnectionReadyListener l: connectionReadyListeners) {
                            l.onConnect(result ? 0:errorcode, responseManager);
                        }
                        ZenvivioIOTManager.olog(TAG, "OnGoingP2PMamagerList.remove:" + OnGoingP2PMamagerListID);
                        mOnGoingP2PMamagerList.remove(OnGoingP2PMamagerListID);
                    }
                    // Dropping the failed tunnel makes the next call create a fresh P2PManager
                    // instead of finding this unmapped one.
                    if (!result )
                    {
                        removeP2PManagerByID( responseManager.strSID, responseManager.getCurrentP2PType() );
                    }

                    //IF relay was created right after direct, start local maping if local is up ...
                    if (result && p2pType == P2PManager.P2PTYPE_SPEED_HIGH && getP2PManager(strSID, P2PManager.P2PTYPE_SPEED_NORMAL) == null ){
                        // This call has a null listener, and the waiting entry was removed above,
                        // so it starts its own normal connect. The high tunnel is already
                        // registered by then, so callers can use it while the normal connect runs.
                        CreateP2PManagerFromID( ctx, strSID, P2PManager.P2PTYPE_SPEED_NORMAL,
                                HostID, myRemotePortlist, null, ConnLostListener);
                    }
                }
            });
        }else {
            // A connect for this key is already running, so this call adds its listener to the
            // waiters and starts nothing new.
            ZenvivioIOTManager.olog(TAG, "---CreateP2PManagerFromSID connecting:" + strSID);
            if (listener != null) listeners.add(listener);
            mOnGoingP2PMamagerList.put(OnGoingP2PMamagerListID, listeners);
        }
    }

    /**
     * Works like the overload above, but adds port 9001 and, after a connect succeeds, runs an
     * auth step over that port before any listener is told.
     */
    public synchronized void CreateP2PManagerFromID(final Context ctx,
                                                    String strSID,
                                                    final int p2pType,
                                                    final String HostID,
                                                    final List<Integer> myRemotePortlist,
                                                    final P2P_OnConnectionReadyListener listener,
                                                    final P2PManager.P2P_OnConnectionLostListener ConnLostListener,
                                                    final String authAccount,
                                                    final String authPassword ) {
        ZenvivioIOTManager.olog(TAG, "CreateP2PManagerFromID " + strSID);
        if (!checkNetwork(ctx)) {
            if (listener != null) listener.onConnect(-1, null);
            return ;
        }
        if (strSID == null || p2pType < 0 || HostID == null || myRemotePortlist == null || myRemotePortlist.isEmpty()) {
            Log.v(TAG, "CreateP2PManagerFromID Invalid parameters???");
            if (listener != null) listener.onConnect(-1, null);
            return ;
        }

        //adding special port,
        if (!myRemotePortlist.contains(9001)){
            // The caller's own list gains 9001. The tunnel built below therefore maps it, and so
            // does the normal follow-up connect, which gets this same list.
            Log.v(TAG, "Add 9001 port");
            myRemotePortlist.add(9001);
        }

        P2PManager p2p = getP2PManager(strSID, P2PManager.P2PTYPE_SPEED_NORMAL);
        if ((p2p == null || !p2p.isPortMapped()  ) && (p2pType == P2PManager.P2PTYPE_SPEED_HIGH)){
            p2p = getP2PManager(strSID, P2PManager.P2PTYPE_SPEED_HIGH);
        }
        if (p2p == null) {
            ZenvivioIOTManager.olog(TAG, "NEW_P2PManager" + p2pType + " " +  strSID  );
            p2p = new P2PManager(ctx.getApplicationContext(), strSID, p2pType, HostID, myRemotePortlist, ConnLostListener );
            putP2PManager( strSID, p2pType, p2p );
        }
        if (p2p.isPortMapped()) {
            ZenvivioIOTManager.olog(TAG, "CreateP2PManagerFromSID connected:" + strSID );
            p2p.mP2P_OnConnectionLostListener = ConnLostListener;
            if (listener != null) {
                listener.onConnect(0, p2p);
            }
            return ;
        }

        final String OnGoingP2PMamagerListID = strSID + String.valueOf(p2p.getCurrentP2PType()) ;
        ZenvivioIOTManager.olog(TAG, "OnGoingP2PMamagerList.get:" + OnGoingP2PMamagerListID);
        List<P2P_OnConnectionReadyListener> listeners = mOnGoingP2PMamagerList.get(OnGoingP2PMamagerListID);
        if (listeners == null) {
            ZenvivioIOTManager.olog(TAG, "CreateP2PManagerFromSID StartConnectHost: " + strSID );
            listeners = new ArrayList<P2P_OnConnectionReadyListener>();
            if (listener != null) listeners.add(listener);
            mOnGoingP2PMamagerList.put(OnGoingP2PMamagerListID , listeners);
            final P2PManager responseManager = p2p;
            p2p.StartConnectHost(new P2PManager.ConnectResultListener() {
                @Override
                public void onConnectComplete(boolean result, HashMap<Integer, Integer> porlist, int errorcode) {
                    ZenvivioIOTManager.olog(TAG, "CreateP2PManagerFromSID onConnectComplete: " + result );
                    if (result)
                    {
                        // Auth goes through the local port that the tunnel mapped for remote port
                        // 9001, so it needs 9001 to be in the port list added above.
                        ZenvivioIOTManager.getInstance().CGI_Auth(responseManager.getLocalPort(9001),
                                responseManager.clientP2PServerID, authAccount,authPassword,
                                new ZenvivioIOTManager.CGI_AuthListener() {
                            @Override
                            public void onAuthDone(boolean result, int errorcode) {
                                ZenvivioIOTManager.olog(TAG, "onAuthDone:" + result +" "+ errorcode );
                                // On auth failure the tunnel is freed before listeners are called, so
                                // no later call reuses it without authentication.
                                if (!result) freeP2PManager(responseManager.strSID, responseManager.getCurrentP2PType());
                                List<P2P_OnConnectionReadyListener> connectionReadyListeners = mOnGoingP2PMamagerList.get(OnGoingP2PMamagerListID);
                                if (connectionReadyListeners != null) {
                                    for (P2P_OnConnectionReadyListener l: connectionReadyListeners) {
                                        l.onConnect(errorcode, responseManager);
                                    }
                                    ZenvivioIOTManager.olog(TAG, "OnGoingP2PMamagerList.remove:" + OnGoingP2PMamagerListID);
                                    mOnGoingP2PMamagerList.remove(OnGoingP2PMamagerListID);
                                }
                                if (!result )
                                {
                                    return ;
                                }

                                //IF relay was created right after direct, start local maping if local is up ...
                                if (p2pType == P2PManager.P2PTYPE_SPEED_HIGH && getP2PManager(strSID, P2PManager.P2PTYPE_SPEED_NORMAL) == null ){
                                    // Runs only after auth succeeds, and carries the same
                                    // credentials, so the normal tunnel is authenticated in the
                                    // same way.
                                    CreateP2PManagerFromID( ctx, strSID, P2PManager.P2PTYPE_SPEED_NORMAL, HostID,
                                            myRemotePortlist, null, ConnLostListener, authAccount, authPassword);
                                }

                            }
                        });
                    }else {
                        // The tunnel is removed before the waiters are told, so a listener that
                        // retries at once creates a new tunnel instead of getting this failed one
                        // back.
                        removeP2PManagerByID( responseManager.strSID, responseManager.getCurrentP2PType() );

                        List<P2P_OnConnectionReadyListener> connectionReadyListeners = mOnGoingP2PMamagerList.get( OnGoingP2PMamagerListID );
                        if (connectionReadyListeners != null) {
                            for (P2P_OnConnectionReadyListener l: connectionReadyListeners) {
                                l.onConnect(result ? 0:errorcode, responseManager);
                            }
                            ZenvivioIOTManager.olog(TAG, "OnGoingP2PMamagerList.remove:" + OnGoingP2PMamagerListID);
                            mOnGoingP2PMamagerList.remove(OnGoingP2PMamagerListID);
                        }

                        return;
                    }
                }
            });
        }else {
            ZenvivioIOTManager.olog(TAG, "CreateP2PManagerFromSID connecting:" + strSID);
            if ( listener != null ) listeners.add(listener);
            mOnGoingP2PMamagerList.put(OnGoingP2PMamagerListID, listeners);
        }
    }


    /**
     * Removes the tunnel from the table chosen by type before stopping it. Nothing happens when
     * the device has no tunnel of that type.
     */
    public void freeP2PManager(String deviceID, int type){
        ZenvivioIOTManager.olog(TAG, "freeP2PManager " + type + " " + deviceID  );
        P2PManager p2pManager = null;

        if (type == P2PManager.P2PTYPE_SPEED_HIGH) {
            p2pManager = mTunnelListHigh.get(deviceID);
            if (p2pManager != null) {
                mTunnelListHigh.remove(deviceID);
            }

        }else{
            p2pManager = mTunnelListNormal.get(deviceID);
            if (p2pManager != null) {
                mTunnelListNormal.remove(deviceID);
            }
        }
        if (p2pManager != null) {
            p2pManager.StopConnectHost(true);
        }
    }

    /**
     * Iterates over a copy and clears the real table only after every tunnel has been stopped.
     */
    private void freeP2PManager(HashMap<String, P2PManager> p2ptunnelList){
        HashMap<String, P2PManager> tmpHashMap = new HashMap<String, P2PManager>(p2ptunnelList);
        Iterator it = tmpHashMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            P2PManager p2pManager = (P2PManager)pairs.getValue();
            String         keyID         = (String)pairs.getKey();
            p2pManager.StopConnectHost(true);
            ZenvivioIOTManager.olog(TAG, "releaseAllP2PManager " + keyID );
        }
        tmpHashMap.clear();
        p2ptunnelList.clear();
    }

    /**
     * Stops every host manager, then empties the table in one step instead of removing entries
     * while the iterator is walking it.
     */
    public synchronized void ReleaseAllP2PHostManager()  {
        Iterator it = mP2PHostManagers.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            P2PHostManager hostManager = (P2PHostManager)pairs.getValue();
            String         keyID         = (String)pairs.getKey();
            hostManager.StopConnectHost();
            ZenvivioIOTManager.olog(TAG, "ReleaseAllP2PHostManager " + keyID );
        }
        mP2PHostManagers.clear();
    }

    /**
     * Does nothing for an unknown device ID.
     */
    public synchronized void ReleaseP2PHostFromID( String deviceID) {
        P2PHostManager hostManager = null;
        hostManager = mP2PHostManagers.get(deviceID);
        if (hostManager != null) {
            hostManager.StopConnectHost();
            mP2PHostManagers.remove(deviceID);
        }
    }

    public synchronized void ReleaseAllP2PManager() {
        ZenvivioIOTManager.olog(TAG, "ReleaseAllP2PManager ");
        freeP2PManager(mTunnelListNormal);
        freeP2PManager(mTunnelListHigh);
        // Connects still under way are cancelled and never report, so their waiting lists go too;
        // else the next connect for the same device only waits on them.
        mOnGoingP2PMamagerList.clear();
    }

    /**
     * Returns only hosts whose connect reported 0, because failed ones are never stored.
     */
    public P2PHostManager getP2PHostManager(String deviceID) {
        ZenvivioIOTManager.olog(TAG, "getP2PHostManager " + deviceID  );
        return mP2PHostManagers.get(deviceID);

    }

    /**
     * Any type other than P2PTYPE_SPEED_HIGH reads the normal table. The returned tunnel may still
     * be connecting.
     */
    public P2PManager getP2PManager(String sid, int type){
        P2PManager p2pManager = null;
        if (type == P2PManager.P2PTYPE_SPEED_HIGH) {
            p2pManager = mTunnelListHigh.get(sid);
        }else{
            p2pManager = mTunnelListNormal.get(sid);
        }
        ZenvivioIOTManager.olog(TAG, "getP2PManager " + sid + " " + type + " " + (p2pManager != null)  );
        return p2pManager;
    }

    /**
     * Tries the normal tunnel first and the high one second, and returns only a mapped tunnel. It
     * does not give a LAN high tunnel the priority that getP2PManagerFromID does.
     */
    public P2PManager getOnLineP2PManager(String sid) {
        P2PManager p2p = getP2PManager(sid, P2PManager.P2PTYPE_SPEED_NORMAL);
        if (p2p == null || !p2p.isPortMapped()  ) {
            p2p = getP2PManager(sid, P2PManager.P2PTYPE_SPEED_HIGH);
            if (p2p == null || !p2p.isPortMapped()  ) {
                p2p = null;
                ZenvivioIOTManager.olog(TAG, "getOnLineP2PManager: null" );
            }
        }
        if (p2p != null)
        {
            ZenvivioIOTManager.olog(TAG, "getOnLineP2PManager:" + sid + " " + p2p.getCurrentP2PType());
        }
        return p2p;
    }

    /**
     * Picks in this order: a mapped high tunnel whose peer is on the LAN, then a mapped normal
     * tunnel, then any mapped high tunnel. For example, if the high tunnel goes through a relay
     * and the normal one is mapped, the normal one is returned.
     */
    public synchronized P2PManager getP2PManagerFromID(String sid) {
        P2PManager p2p1 = mTunnelListHigh.get(sid);
        P2PManager p2p2 = mTunnelListNormal.get(sid);

        if (p2p1 != null && p2p1.isPortMapped() && (p2p1.peerRealType == TunnelAPIs.TYPE_LAN) ) {
            ZenvivioIOTManager.olog(TAG, "GO : Lan");
            return p2p1;
        }
        if(p2p2 != null && p2p2.isPortMapped()){
            ZenvivioIOTManager.olog(TAG, "GO : TCP/UDP");
            return p2p2;
        }
        if(p2p1 != null && p2p1.isPortMapped()){
            ZenvivioIOTManager.olog(TAG, "GO : RELAY");
            return p2p1;
        }
        return null;
    } // end of getP2PManagerFromID

    /**
     * Returns -1 when the device has no mapped tunnel, and otherwise the peer type of the tunnel
     * that getP2PManagerFromID chose.
     */
    public synchronized int GetClientTunnelConnType(String strHostID) {
        P2PManager p2p = getP2PManagerFromID(strHostID);
        if (p2p != null) {
            if (p2p.isPortMapped())
                return p2p.peerRealType;
        }
        return -1;
    }

    /**
     * Returns null when the device has no mapped tunnel.
     */
    public synchronized String GetClientTunnelPeerAddress(String strHostID) {
        P2PManager p2p = getP2PManagerFromID(strHostID);
        if (p2p != null) {
            if (p2p.isPortMapped()){
                return p2p.PeerIP;
            }
        }
        return null;

    }

    /**
     * An unmapped tunnel gets onDone(false) at once on the calling thread. A mapped one starts an
     * automatic mapping on the thread pool, limited by the task's 5-second timer.
     */
    public synchronized void MapPort(P2PManager p2p, int newport, P2P_CommonListener listener){
        ZenvivioIOTManager.olog(TAG, "MapPort  " + newport);

        if (p2p.isPortMapped()) {
            new AsyncMapPort(p2p, newport, 0, listener)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }else{
            if (listener != null)  {
                listener.onDone(false);
            }
        }
    }

    /**
     * Works like MapPort, but the task asks for the fixed remote port specificPort. A value of 0
     * or less falls back to automatic mapping.
     */
    public synchronized void MapSpecificPort(P2PManager p2p, int newport, int specificPort,P2P_CommonListener listener){
        ZenvivioIOTManager.olog(TAG, "MapSpecificPort  " + newport);

        if (p2p.isPortMapped()) {
            new AsyncMapPort(p2p, newport, specificPort, listener)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }else{
            if (listener != null)  {
                listener.onDone(false);
            }
        }
    }

    /**
     * A null manager removes the entry. Any type other than P2PTYPE_SPEED_HIGH goes to the normal
     * table.
     */
    private void putP2PManager(String strSID, int type, P2PManager p2p) {
        ZenvivioIOTManager.olog(TAG, "putP2PManager " + strSID + " " + type  + " " + p2p );
        if (type == P2PManager.P2PTYPE_SPEED_HIGH) {
            if ( p2p == null){
                mTunnelListHigh.remove(strSID);
            }else{
                mTunnelListHigh.put(strSID, p2p);
            }
        }else{
            if(p2p==null){
                mTunnelListNormal.remove(strSID);
            }else{
                mTunnelListNormal.put(strSID, p2p);
            }
        }
    }

    /**
     * Resets the tunnel's ports, then removes it from the table that matches the tunnel's own
     * current type. Always returns true, even when nothing was found.
     */
    public synchronized boolean removeP2PManagerByID(String sid, int type) {
        P2PManager p2p = getP2PManager( sid, type);
        if (p2p != null) {
            ZenvivioIOTManager.olog(TAG, "removeP2PManager " + sid + " "+ type);
            p2p.resetPort();
            putP2PManager( sid, p2p.getCurrentP2PType(), null);
        }
        return true;
    }


}
