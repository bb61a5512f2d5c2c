/*
 * Keeps the host end of a tunnel for one SID: StartConnectHost saves the listener and runs a
 * background task that calls startConnHost, retries once on a nonzero code, and reports the final
 * code through onConnect on the main thread. StopConnectHost drops the listener, cancels that task
 * and stops the host natively. The manager and its inner task share the SID, the rendezvous
 * server, the listener and the task reference, and while that reference is held a second start
 * does not run.
 */
package com.zenvivio.m2m;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.zenvivio.liborbwebiot.ZenvivioP2PManager;

public class P2PHostManager {
	private static final String TAG = "P2PHostManager";
	private static final boolean DEBUG = true;
	private final TunnelAPIs invoker = new TunnelAPIs();
	public String strSID = null;
	private String strRDZServer=null;
	private ConnectHostAsyncTask mConnectHostAsyncTask;

	
	private Context mCtx;
	
	/**
	 * TunnelAPIs callbacks read this directly to forward incoming clients and messages; while it
	 * is null those events are dropped.
	 */
	public ZenvivioP2PManager.P2PHost_OnEventListener mConnectResultListener = null;
	
	public P2PHostManager(Context ctx,String pSID,String strRzdServer){
		if(DEBUG) Log.v(TAG, "Create P2PHostManager: " + invoker.getM2MVersion()+":"+pSID);
		mCtx=ctx;
		strSID = pSID;
		strRDZServer = strRzdServer;
	}
	
	
    /**
     * A call while a task is held only swaps in the new listener, and the running task then
     * reports to that one.
     */
    public void StartConnectHost(ZenvivioP2PManager.P2PHost_OnEventListener cbConnectResult){
        mConnectResultListener = cbConnectResult;
    	if(mConnectHostAsyncTask!=null){
    		if(DEBUG) Log.v(TAG, "StartConnectHost already in progress: " + strSID);
    		return;
    	}
    	
        mConnectHostAsyncTask = new ConnectHostAsyncTask();
        mConnectHostAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,0);
    }
	
	public void StopConnectHost(){
		// Clearing the listener first means a connect task finishing later does not report; a
		// running one is cancelled, so it does not connect the host again.
		mConnectResultListener=null;
		if(mConnectHostAsyncTask!=null) mConnectHostAsyncTask.cancel(false);
		if (invoker==null)
			return ;
		// Runs even when no connect task ever started; the native return code is only logged.
		int res = invoker.stopConnHost(strSID);
		if(DEBUG) Log.v(TAG, "StopConnectHost: " + res);
		strRDZServer = null;
	}
	
	private class ConnectHostAsyncTask extends AsyncTask<Integer, Integer, Boolean>{
		/**
		 * Stays -1 until doInBackground finishes, then holds 0 on success or the last nonzero
		 * code, which onPostExecute reports.
		 */
		private int errorcode = -1;
		private boolean mCanceled=false;
		private long dtMili;
		
		public ConnectHostAsyncTask(){
			if(DEBUG) Log.v(TAG, "ConnectHostAsyncTask "+strSID+" "+strRDZServer);
		}
		
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        
	        dtMili = System.currentTimeMillis();
	    }
		
		@Override
		protected Boolean doInBackground(Integer... arg0) {
			boolean bRet = false;
			if(DEBUG) Log.v(TAG, "doConnectToHost ");
			
			if (invoker==null)
				return bRet;

			int errCode = -1;
			// The first try waits up to the 10000 ms default; on a nonzero code one retry uses
			// 6000 ms, and the retry's code is the final one.
			int timeout=P2PManager.DEFAULT_CONNECTION_TIMEOUT;
			if(DEBUG) Log.v(TAG, "#####startConnClient " + strSID + "  " + timeout + " " +strRDZServer);
			errCode = invoker.startConnHost(timeout,strSID, strRDZServer);
			// Catches a StopConnectHost that landed while startConnHost blocked.
			if(isCancelled()){
				invoker.stopConnHost(strSID);
				return bRet;
			}
			
			if(errCode != 0){
				if(DEBUG) Log.v(TAG, "#####RetryHost " + strSID + "  6000 " +strRDZServer);
				errCode =invoker.startConnHost(6000,strSID, strRDZServer);
			}
			
				
			if(errCode == 0) {
				if(DEBUG) Log.v(TAG, "ConnectHostAsyncTask success. "+strSID);
				bRet = true;
				errorcode=0;
			}
			else {
				errorcode = errCode;
				if(DEBUG) Log.v(TAG, "ConnectHostAsyncTask fail. #errorCode: " + errCode);
			}
			return bRet;
		}

		@Override
		protected void onCancelled() {
			if(DEBUG) Log.v(TAG, "User canceled.");
			mCanceled = true;
			// A stop that came during the retry undoes a host it connected.
			invoker.stopConnHost(strSID);
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(mCanceled)
				return;
			
			// dtMili was set in onPreExecute, so this logs the time from just before the
			// background work to the result.
			if(DEBUG) Log.v(TAG, "Take " + (System.currentTimeMillis() - dtMili) + " to init host.");
			
			if(mConnectResultListener!=null){
				mConnectResultListener.onConnect(errorcode);
			}
			
			// Cleared only on normal completion; a cancelled task does not get here and leaves
			// this set, so later StartConnectHost calls return without starting.
			mConnectHostAsyncTask=null;
		}
	}

}
