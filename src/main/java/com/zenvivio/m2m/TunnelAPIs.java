/*
 * Loads the native tunnel library and declares the native calls that both managers use. The three
 * callback methods record host connection state on the instance and forward to one static
 * listener. That listener takes the SID from the front of the event's ID and routes by it through
 * the ZenvivioP2PManager registry: incoming clients and messages go to a P2PHostManager's
 * listener. A disconnection removes the matching P2PManager from the registry and tells its
 * connection-lost listener.
 */
package com.zenvivio.m2m;

import android.util.Log;

import com.zenvivio.liborbwebiot.ZenvivioP2PManager;

import org.json.JSONObject;

public class TunnelAPIs {
	private static final String TAG = "TunnelAPIs";
	private static final boolean DEBUG = true;
	static {
		// Runs once when the class is first used, before any native method can be called.
		System.loadLibrary("orbwebm2m");
	}
	
	public native int init(String configPath);
	public native int setConfigPath(String configPath);
	public native int setConfigType(int nType);
	public native int startConnHost(int nTimeout,String pSID,String pRDZServer);
	public native String startConnClient(int nTimeout,String pClientServerID,String pRDZServer);
	public native int stopConnHost(String strP2PHostID);
	public native int stopConnClient(String strP2PClientID);
	public native int addClientPortMapping(String strClientP2PServerID,int nLocalPort,int nRemotePort);
	public native int delClientPortMapping(String strClientP2PServerID, int nLocalPort);
	public native int GetClientTunnelConnType (String strClientP2PServerID);
	public native String GetClientTunnelPeerAddress(String strClientServerID);
	public native int addHostPortMapping(String strPeerAddress,String strHostServerID,int nLocalPort,int nRemotePort);
	public native int delHostPortMapping(String strPeerAddress, String strHostServerID,int nLocalPort);
	
	public native int startHostLan(String config);
	public native String startClientLan(String... p);
	public native int stopLan();
	
	public native String getM2MVersion();
	
	/**
	 * Set only by hostConnectionCB on this instance; m_ntunnelStatus goes from -1 to 0 at the
	 * first host connection.
	 */
	public String m_strP2PServerID = null;
	public String m_strPeerAddress = null;	
	public int m_ntunnelStatus = -1;
	
	/**
	 * Tunnel types as single bits: 1, 2, 4 and 8.
	 */
	public static final int TYPE_LAN = 1;
	public static final int TYPE_TCP = 2;
	public static final int TYPE_UDP = 4;
	public static final int TYPE_RELAY = 8;
	
	/**
	 * Records the connection on this instance, then forwards it to the shared listener.
	 */
	public void hostConnectionCB(String strP2PClientID, String strP2PServerID, String strPeerAddress, int nP2PType)
	{
		if(DEBUG) Log.v(TAG, "hostConnectionCB " + strPeerAddress);
		m_ntunnelStatus = 0;
		m_strP2PServerID = strP2PServerID;
		m_strPeerAddress = strPeerAddress;
		if(mConnectCBListener!=null){
			mConnectCBListener.hostConnectionCB(strP2PClientID, strP2PServerID, strPeerAddress, nP2PType);
		}
	}
	
	public void notifyMsgCB(String strMsg)
	{
		if(DEBUG) Log.v(TAG, "notifyMsgCB " + strMsg);
		if(mConnectCBListener!=null){
			mConnectCBListener.notifyMsgCB(strMsg);
		}
	}
	
	/**
	 * Unlike hostConnectionCB, this records no state on the instance.
	 */
	public void clientDisConnectionCB(String strServerList,String strP2PServerID, String strPeerAddress, int nP2PType)
	{
		if(mConnectCBListener!=null){
			mConnectCBListener.clientDisConnectionCB(strServerList, strP2PServerID, strPeerAddress, nP2PType);
		}
	}
	
	/**
	 * Static and shared, so callbacks find managers by SID in the ZenvivioP2PManager registry and
	 * not through the calling instance.
	 */
	private static final ConnectCBListener mConnectCBListener=new ConnectCBListener() {
		
		@Override
		public void hostConnectionCB(String strP2PClientID, String strP2PServerID, String strPeerAddress, int nP2PType) {
			if(DEBUG) Log.v(TAG, "hostConnectionCB: strP2PClientID "+strP2PClientID);
			if(DEBUG) Log.v(TAG, "hostConnectionCB: strP2PServerID "+strP2PServerID);
			if(DEBUG) Log.v(TAG, "hostConnectionCB: strPeerAddress "+strPeerAddress);
			if(DEBUG) Log.v(TAG, "hostConnectionCB: nP2PType "+nP2PType);
			
			String[] idParts;
    		// The SID is the text before the first underscore of the client ID: "ABC_12" gives
    		// "ABC", and an ID with no underscore is used whole.
    		idParts = strP2PClientID.split("_");
    		String strSID;
    		if(idParts!=null)
    			strSID = idParts[0];
    		else
    			strSID = "N/A";
    		
    		P2PHostManager hostManager = ZenvivioP2PManager.getInstance().getP2PHostManager(strSID);
			// With no host manager for that SID, or no listener on it, the event is dropped.
			if (hostManager != null)
				if (hostManager.mConnectResultListener != null)
					hostManager.mConnectResultListener.onClientInComing(nP2PType,strPeerAddress,strP2PClientID);
		}
		
		@Override
		public void notifyMsgCB(String strMsg) {
			if(DEBUG) Log.v(TAG, "notifyMsgCB: "+strMsg);
			try{
				// Expects an object with string fields SID and Msg; bad JSON or a missing field
				// throws into the catch below, which logs and drops the message.
				JSONObject dataObj = new JSONObject(strMsg);
				
				String strSID ="";
				String msg="";
				strSID = dataObj.getString("SID");
				msg = dataObj.getString("Msg");
				
				if(strSID==null)
					return;
										
				P2PHostManager hostManager;
				hostManager = ZenvivioP2PManager.getInstance().getP2PHostManager(strSID);
					
				if (hostManager != null)
					if (hostManager.mConnectResultListener != null)
						hostManager.mConnectResultListener.onMsg(msg);
			}catch(Exception ex){
				Log.v(TAG, "notifyMsgCB Exception: "+ex.toString());
			}
		}
		
		@Override
		public void clientDisConnectionCB(String strServerList,
				String strP2PServerID, String strPeerAddress, int nP2PType) {
			if(DEBUG) Log.v(TAG, "clientDisConnectionCB: " + strP2PServerID);
			P2PManager p2pManager;
			// speed type of the P2PManager that owns this tunnel type
			int p2pSpeedType = 0;
			String[] idParts;
    		idParts = strP2PServerID.split("_");
    		String strSID;
    		if(idParts!=null)
    			strSID = idParts[0];
    		else
    			strSID = "N/A";
    		
        	// LAN and relay tunnels belong to the high-speed manager (9), and TCP and UDP to the
        	// normal one (6); any other value, including a mix of bits such as 3, matches no
        	// manager and the event is ignored.
        	switch(nP2PType) {
	    		case TYPE_LAN:
	    			p2pSpeedType = P2PManager.P2PTYPE_SPEED_HIGH;
	    			p2pManager = ZenvivioP2PManager.getInstance().getP2PManager(strSID,
	    					p2pSpeedType);
	    			break;
	    		case TYPE_TCP:
	    			p2pSpeedType = P2PManager.P2PTYPE_SPEED_NORMAL;
	    			p2pManager = ZenvivioP2PManager.getInstance().getP2PManager(strSID,
	    					p2pSpeedType);
	    			break;
	    		case TYPE_UDP:
	    			p2pSpeedType = P2PManager.P2PTYPE_SPEED_NORMAL;
	    			p2pManager = ZenvivioP2PManager.getInstance().getP2PManager(strSID,
	    					p2pSpeedType);
	    			break;
	    		case TYPE_RELAY:
	    			p2pSpeedType = P2PManager.P2PTYPE_SPEED_HIGH;
	    			p2pManager = ZenvivioP2PManager.getInstance().getP2PManager(strSID,
	    					p2pSpeedType);
	    			break;
	    		default:
	    			p2pManager = null;
	        	}

	    	if(DEBUG) Log.v(TAG, "clientDisConnectionCB: " + strSID + " " + nP2PType +"/"+p2pSpeedType);
			
			if(p2pManager!=null) {
				// The manager leaves the registry before its listener runs, so a lookup from
				// inside onConnectionLost no longer finds it.
				ZenvivioP2PManager.getInstance().removeP2PManagerByID(strSID, p2pSpeedType);
				if (p2pManager.mP2P_OnConnectionLostListener != null) {
					Log.v(TAG, "mP2P_OnConnectionLostListener:");
					p2pManager.mP2P_OnConnectionLostListener.onConnectionLost(strSID, p2pSpeedType);
				}
			}
		}
	};
	
	public interface ConnectCBListener{
		void hostConnectionCB(String strP2PClientID, String strP2PServerID, String strPeerAddress, int nP2PType);
		void notifyMsgCB(String strMsg);
		void clientDisConnectionCB(String strServerList,
				String strP2PServerID, String strPeerAddress, int nP2PType);
	}

}
