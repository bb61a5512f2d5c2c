/*
 * Runs the client end of a tunnel to one SID and maps a set of remote ports to local ports over
 * it. StartConnectHost deletes client.json and runs a background task that picks the speed config
 * and timeout, resolves the rendezvous host and calls startConnClient. On success the task maps
 * every remote port in mPortMapList before reporting through ConnectResultListener.
 * StopConnectHost cancels that task, removes each mapping and stops the tunnel, and the task calls
 * it as well to undo partial work. mPortMapList, clientP2PServerID and the task reference are
 * shared by the manager and its task, and WriteJsonFile acts only after ReadJsonFile has read a
 * value.
 */
package com.zenvivio.m2m;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.zenvivio.liborbwebiot.ZenvivioIOTManager;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class P2PManager {
	private static final String TAG = "P2PManager";
	public static final String PREFIX_TAG = "pre";
	private final TunnelAPIs invoker = new TunnelAPIs();
	public static final int DEFAULT_CONNECTION_TIMEOUT_SHORT = 3000;
	public static final int DEFAULT_CONNECTION_TIMEOUT = 10000;
	public static final int P2PTYPE_SPEED_NORMAL = 6;
	public static final int P2PTYPE_SPEED_HIGH = 9;
	private String connectionTypeConfig ="";
	private JSONObject 	clientConfig = null;
	private String clientJson=null;
	public String clientP2PServerID=null;
	private ConnectResultListener mConnectResultListener = null;
	private ConnectHostAsyncTask mConnectHostAsyncTask;
	
	/**
	 * Set from GetClientTunnelPeerAddress after a connect succeeds; StopConnectHost leaves it as
	 * is.
	 */
	public String PeerIP = null;
	/**
	 * Native connection type of the tunnel, read once a connect succeeds; -1 until then.
	 */
	public int peerRealType = -1;

	
	public String strSID = null;
	private String strRDZServer=null;
	private int intP2ptype = -1;
	
	private Context mCtx;
	
	public P2P_OnConnectionLostListener mP2P_OnConnectionLostListener = null;
	
	private static final int LOCALPORT_START=10100;
	private static int mPortCount=0;
	/**
	 * Hands out ports from 10100 to 40099 in turn, shared by every manager in the process: counts
	 * 0, 1 and 30000 give 10100, 10101 and 10100 again. After the counter overflows the remainder
	 * is negative, and Math.abs keeps the port in the same range.
	 */
	public static int getLocalPortCount(){
		int port = LOCALPORT_START+Math.abs(mPortCount%30000);
		mPortCount++;
		return port;
	}
	
	/**
	 * Keys are remote ports and values the local port mapped to each, or -1 while unmapped;
	 * StopConnectHost and resetPort set values back to -1.
	 */
	public HashMap<Integer,Integer> mPortMapList = new HashMap<Integer,Integer>();
	
	public P2PManager(Context ctx,String pSID,int p2ptype,String strRzdServer, List<Integer> portMapList,P2P_OnConnectionLostListener listener){
		ZenvivioIOTManager.olog(TAG, "Create P2PManager: " + invoker.getM2MVersion()+":"+pSID);
		Log.v(TAG, "P2P Version: " + invoker.getM2MVersion());
		mCtx=ctx;
		strSID = pSID;
		intP2ptype = p2ptype;
		strRDZServer = strRzdServer;
		
		// A port listed twice becomes one key.
		mPortMapList.clear();
		for(Integer port:portMapList){
			mPortMapList.put(port, -1);
		}
		
		mP2P_OnConnectionLostListener = listener;
	}
	
    /**
     * Returns the P2PProxy.P2PConnectionTypeConfig string from client.json, or "" on read or JSON
     * errors; clientJson and connectionTypeConfig are kept for WriteJsonFile.
     */
    public String ReadJsonFile(){
    	StringBuilder stringBuilder = new StringBuilder();
        try {
            // Reads from the app's private files, and the lines are joined without separators
            // before parsing.
            FileInputStream fis = mCtx.openFileInput("client.json");
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader bufferedReader = new BufferedReader(isr);
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
                Log.e(TAG, "ReadJsonFile:"+line);
            }
            bufferedReader.close();
            isr.close();
            fis.close();
        } catch (IOException ex) {
            Log.e(TAG, "Read JSON FILE IOException:"+ex.toString());
            return "";
        }
        try {
			clientJson=new String(stringBuilder);
			
	        clientConfig = new JSONObject(clientJson);
	        // P2PProxy may be a nested object or a string of JSON; toString followed by a new
	        // JSONObject accepts both.
	        connectionTypeConfig=clientConfig.get("P2PProxy").toString();
	        JSONObject   proxyConfig = new JSONObject(connectionTypeConfig);
	        connectionTypeConfig=proxyConfig.getString("P2PConnectionTypeConfig");
			return  proxyConfig.getString("P2PConnectionTypeConfig");
		} catch (JSONException e) {
			Log.e(TAG, "ErrorMsg JSON format error");
		}
        return "";
    }
	
    /**
     * Both stop helpers return false without a native call when no tunnel ID is held.
     */
    private boolean StopConnect(){
    	if(invoker==null) return false;
    	if(clientP2PServerID==null) return false;
    	int errorcode=invoker.stopConnClient(clientP2PServerID);
		if(errorcode==0) {
			ZenvivioIOTManager.olog(TAG, "StopConnect success "+clientP2PServerID+" "+intP2ptype);
			return true;
		} else {
			Log.v(TAG, "StopConnect fail. #errorCode: " + Integer.toString(errorcode));
		}
    	return false;
    }
    
    private boolean StopPortMapping(int localport){
    	if(invoker==null) return false;
    	if(clientP2PServerID==null) return false;
    	int errorcode=invoker.delClientPortMapping(clientP2PServerID,localport);
		if(errorcode==0) {
			ZenvivioIOTManager.olog(TAG, "StopPortMapping success "+clientP2PServerID+" "+localport);
			return true;
		} else {
			Log.v(TAG, "StopPortMapping failed with P2PServerID:" + clientP2PServerID + ", #errorCode:" + Integer.toString(errorcode));
		}
    	return false;
    }
    
    public void setConnectListener(ConnectResultListener listener){
    	mConnectResultListener = listener;
    }
    
    public void setConnectResultListener(ConnectResultListener listener){
    	mConnectResultListener = listener;
    }
    
    public void StartConnectHost(ConnectResultListener cbConnectResult){
        mConnectResultListener = cbConnectResult;
        // Deleted on every call, including one that returns below because a task is already held.
        mCtx.deleteFile("client.json");
    	if(mConnectHostAsyncTask!=null){
    		ZenvivioIOTManager.olog(TAG, "StartConnectHost already in progress: " + strSID);
    		return;
    	}
    	
        // The outer fields are handed in and written back by the constructor, so the task reads
        // them from the manager while it runs.
        mConnectHostAsyncTask = new ConnectHostAsyncTask(intP2ptype, strSID, strRDZServer);
        mConnectHostAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,0);
    }
    
    private class ConnectHostAsyncTask extends AsyncTask<Integer, Integer, Boolean>{
		private int errorcode = -1;
		private boolean mCanceled=false;
		private long dtMili;
		
		public ConnectHostAsyncTask(int p2pType, String strSID, String strRDZServer){
			intP2ptype = p2pType;
			P2PManager.this.strSID = strSID;
			P2PManager.this.strRDZServer = strRDZServer;
			ZenvivioIOTManager.olog(TAG, "ConnectHostAsyncTask "+P2PManager.this.strSID+" "+P2PManager.this.strRDZServer);
		}
		
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        
	        dtMili = System.currentTimeMillis();
	    }
		
		@Override
		protected Boolean doInBackground(Integer... arg0) {
			boolean bRet = false;
			ZenvivioIOTManager.olog(TAG, "doConnectToHost ");
			
			if (invoker==null)
				return bRet;

			String reply = "-1,1,P2P service start.";

			String[] replyParts;
			int errorcode;
			int timeout;
			// Any type other than 9 runs with config type 6 and 10000 ms; type 9 uses the 3000 ms
			// short timeout.
			if(intP2ptype != P2PTYPE_SPEED_HIGH ){
				invoker.setConfigType(P2PTYPE_SPEED_NORMAL);
				timeout=DEFAULT_CONNECTION_TIMEOUT;
			}else{
				ZenvivioIOTManager.olog(TAG, "startConnClient speedup...");
				invoker.setConfigType(P2PTYPE_SPEED_HIGH);
				timeout=DEFAULT_CONNECTION_TIMEOUT_SHORT;
			}
			
			ZenvivioIOTManager.olog(TAG, "#####startConnClient " + strSID + " " + intP2ptype + " "+timeout+" " +strRDZServer);

			// If resolution fails, the name is passed to startConnClient unchanged.
			String rdzIp = strRDZServer;// ip-address
			try {
				InetAddress addr = InetAddress.getByName(rdzIp);
				rdzIp = addr.getHostAddress();
				ZenvivioIOTManager.olog(TAG, "RDZ IP " + rdzIp);
			} catch (UnknownHostException e) {
				Log.v(TAG, e.toString());
			}
			
			reply = invoker.startConnClient(timeout,strSID, rdzIp);
			if(isCancelled()){
				// A tunnel this attempt opened is closed with the rest.
				if(reply.startsWith("0,")) clientP2PServerID = reply.split(",")[1];
				StopConnectHost(true);
				return bRet;
			}
			

			
			// A reply is comma-separated with the error code first and, on success, the tunnel ID
			// second: "0,ABC_1" gives code 0 and ID ABC_1.
			replyParts = reply.split(",");
			errorcode = Integer.parseInt(replyParts[0]);
			// Only the high-speed type retries, with the 10000 ms timeout, and the retry's reply
			// replaces the first one.
			if (errorcode != 0 && intP2ptype == P2PTYPE_SPEED_HIGH){
				ZenvivioIOTManager.olog(TAG, "#####RetryConnClient " + strSID + " " + intP2ptype + " "+DEFAULT_CONNECTION_TIMEOUT+" " +rdzIp);
				reply =invoker.startConnClient(DEFAULT_CONNECTION_TIMEOUT,strSID, rdzIp);
				replyParts = reply.split(",");
				errorcode = Integer.parseInt(replyParts[0]);
			}
			
				
			if(errorcode == 0) {
				clientP2PServerID = replyParts[1];
				peerRealType = invoker.GetClientTunnelConnType(clientP2PServerID);
				ZenvivioIOTManager.olog(TAG, "ConnectHostAsyncTask success. Nat type:" + Integer.toString(peerRealType)+" "+clientP2PServerID);
				PeerIP = invoker.GetClientTunnelPeerAddress(clientP2PServerID);
				// Each remote port gets the next counter port as a starting point, and
				// StartPortMapping may move up from there when that port is taken.
				for (Map.Entry<Integer, Integer> entry : mPortMapList.entrySet()) {
					Integer realport = entry.getKey();
					int localport = getLocalPortCount();
					localport = StartPortMapping(clientP2PServerID, realport, localport);
					if(localport >0 ){
						entry.setValue(localport);
					}else{
						// One failed mapping tears down the whole tunnel and every mapping made so
						// far, and errorcode stays -1; the task is released first so that the stop
						// does not cancel it and the failure is reported.
						mConnectHostAsyncTask=null;
						StopConnectHost(true);
						return bRet;
					}
				}
				bRet = true;
			}
			else {
				// Only a failure code is kept; success is reported as 0 from the result flag.
				this.errorcode = errorcode;
			}
			return bRet;
		}

		@Override
		protected void onCancelled() {
			ZenvivioIOTManager.olog(TAG, "User canceled.");
			mCanceled = true;
			// A stop that came after the first attempt undoes what the task set up since.
			StopConnectHost(true);
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(mCanceled)
				return;
			
			Log.v(TAG, "Take " + (System.currentTimeMillis() - dtMili) + " to connect host. " + intP2ptype + " " + errorcode );

			if(mConnectResultListener!=null){
				// A task cancelled by StopConnectHost does not get here, so it does not report. The
				// shared map is passed as is, not copied.
				mConnectResultListener.onConnectComplete(result, mPortMapList, result ? 0 : errorcode);
			}
			
			mConnectHostAsyncTask=null;
		}
	}
    /**
     * Tries up to 100 local ports starting at localport, 10100 through 10199 for a start of 10100,
     * and returns the first one the native layer accepts. 0 means all of them failed or there is
     * no invoker, which callers test with > 0.
     */
    public int StartPortMapping(String clientServerID, int realport, int localport){
    	int errorcode = 0;
    	if(invoker==null) return 0;
    	for(int p=localport ; p< (localport + 100) ;p++){
    		errorcode=invoker.addClientPortMapping(clientServerID,p, realport);
    		if(errorcode == 0) {
    			ZenvivioIOTManager.olog(TAG, "Port mapping success " + p +">"+realport);
    			return p;
    		}
    		else {
    			Log.v(TAG, "Port mapping error " + errorcode + "[" + p + "]");
    		}
    	}
    	return 0;
    }
    
    /**
     * One attempt at exactly localport; returns it, or 0 on failure.
     */
    public int StartSpecificPortMapping(String clientServerID, int realport, int localport){
    	int errorcode = 0;
    	if(invoker==null) return 0;
    	errorcode=invoker.addClientPortMapping(clientServerID,localport, realport);
		if(errorcode == 0) {
			ZenvivioIOTManager.olog(TAG, "Port mapping success " + localport +">"+realport);
			return localport;
		}
		else {
			Log.v(TAG, "Port mapping error " + errorcode + "[" + localport + "]");
		}
    	return 0;
    }
    
    /**
     * With bMapping false, mappings and the tunnel are left alone, yet the server and tunnel ID
     * are still cleared.
     */
    public void StopConnectHost(boolean bMapping){
    	// Cancelling a running connect task stops it from mapping ports or reporting afterwards.
    	if(mConnectHostAsyncTask!=null) mConnectHostAsyncTask.cancel(false);
    	if (invoker==null)
    		return ;
    	ZenvivioIOTManager.olog(TAG, "StopConnectHost: "+bMapping);
    	
    	// Mappings are removed before StopConnect, and both run before the ID is cleared, since
    	// each native call needs clientP2PServerID.
    	if(strSID!=null && bMapping){
    		for (Map.Entry<Integer, Integer> entry : mPortMapList.entrySet()) {
				int localport = entry.getValue();
				if(localport>0){
					StopPortMapping(localport);
				}
				// Every entry ends at -1 whether or not its removal succeeded.
				entry.setValue(-1);
			}
    		
    		StopConnect();
    	}
		
		strRDZServer = null;
		clientP2PServerID=null;
    }
    
    public int getCurrentP2PType(){
    	return intP2ptype;
    }
    
    /**
     * Returns the first non-loopback IPv4 address of the first interface that is up, in the order
     * the system lists them, or null if there is none or listing fails.
     */
    public static synchronized String getActiveIpAddress( ){
		try {
			if(NetworkInterface.getNetworkInterfaces()==null) return null;
			for (Enumeration<NetworkInterface> en = NetworkInterface
		                .getNetworkInterfaces(); en.hasMoreElements();) {
		            NetworkInterface intf = en.nextElement();
		            if (intf.isUp()){
		                for (Enumeration<InetAddress> enumIpAddr = intf
		                        .getInetAddresses(); enumIpAddr.hasMoreElements();) {
		                    InetAddress inetAddress = enumIpAddr.nextElement();
		                    if (!inetAddress.isLoopbackAddress()) {
		                        if (inetAddress instanceof Inet4Address)
		                            return (inetAddress.getHostAddress());
		                    }
		                }
		            }
		        }
		} catch (SocketException e) {
			e.printStackTrace();
		}
        return null;
    }
    
    /**
     * -1 both for a port not in the list and for one not mapped yet.
     */
    public int getLocalPort(int remotePort){
    	Integer localPort = mPortMapList.get(remotePort);
    	return localPort==null?-1:localPort;
    }
    
    /**
     * True for an empty list; false as soon as one port is 0 or less.
     */
    public boolean isPortMapped(){
    	boolean isAllPortsMapped = true;
    	for (Map.Entry<Integer, Integer> entry : mPortMapList.entrySet()) {
			if(entry.getValue()<=0){
				isAllPortsMapped=false;
				break;
			}
		}
    	return isAllPortsMapped;
    }
    
    /**
     * Changes only the local record; no native mapping is removed.
     */
    public void resetPort(){
    	for (Map.Entry<Integer, Integer> entry : mPortMapList.entrySet()) {
			entry.setValue(-1);
		}
    }
    
    /**
     * Does nothing until ReadJsonFile has found a non-empty value; every occurrence of that text
     * anywhere in the saved JSON is replaced by target, and the file is overwritten.
     */
    public void WriteJsonFile(String target){
    	if( clientJson==null|| connectionTypeConfig==null)  return;
    	 if(connectionTypeConfig.equals("")) return;
    	String updatedJson=clientJson.replace(connectionTypeConfig, target);
    	ZenvivioIOTManager.olog(TAG, "WriteJsonFile "+updatedJson);
        try {
            FileOutputStream fos = mCtx.openFileOutput("client.json", Context.MODE_PRIVATE);
            fos.write(updatedJson.getBytes());
            fos.close();
        } catch (IOException e) {
			Log.e(TAG,e.toString());
		}
    }
    
    public static interface ConnectResultListener{
    	/**
    	 * portList maps each remote port to its local port; error is 0 on success, the native code
    	 * when the connect failed, and -1 when a port mapping failed.
    	 */
    	void onConnectComplete(boolean bConnectSuc, HashMap<Integer,Integer> portList, int error);
    }
    
    public static interface P2P_OnConnectionLostListener{
    	/**
    	 * p2pType is the speed type, 6 or 9, chosen from the tunnel type of the lost connection.
    	 */
    	void onConnectionLost(String strSID,int p2pType);
    }
}
