/*
 * Connects to the device from outside the LAN through a P2P tunnel. It opens a session to the
 * device UID stored under "uuid" and maps four local ports to the device's ports 80, 20443, 46736
 * and 6800, then points the gateway preferences at those local ports. getInstance(handler) must
 * run before searchDeviceByTutk because it loads the static uid. searchDeviceByTutk creates the
 * tunnel agent that TutkAsynctask and stopPortMapping use. The session id, mapping indexes and
 * ports are static and shared by every instance. stopPortMapping releases them and is also called
 * by SadpConnect when a LAN search starts. Results reach the caller as TUTK_SEARCH_SUCCESS or
 * TUTK_SEARCH_FAIL on its Handler.
 */
package com.jalvora.h304.connect;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;

import com.jalvora.h304.constants.ConnectConstants;
import com.jalvora.h304.constants.FileConstants;
import com.jalvora.h304.filesmodel.HSApplication;
import com.jalvora.h304.filesmodel.HeartbeatService;
import com.jalvora.h304.utils.HSH304Util;
import com.jalvora.h304.utils.SharedPreferencesUtil;
import com.socks.library.KLog;
import com.tutk.IOTC.P2PTunnelAPIs;
import com.tutk.IOTC.sP2PTunnelSessionInfo;

import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;

public class TutkConnect implements P2PTunnelAPIs.IP2PTunnelCallback {

	/**
	 * Created fresh on each search and torn down and nulled by stopSearch; after a connect, the
	 * task starts it with the uid and handler.
	 */
	public static CommApis mCommApis;

	private static TutkConnect instance;

	private static String uid;
	/**
	 * Padded in place to 64 chars with NULs by the task, so later searches reuse the padded value.
	 */
	public String username = "Tutk.com";
	public String password = "P2P Platform";

	private static P2PTunnelAPIs m_tunnelApis;

	private Handler handler;

	public static boolean isRunning = false;

	/**
	 * -1 means no mapping. The task reads a value below -1 left from the last attempt as a failed
	 * mapping, and then shifts the local ports.
	 */
	private static int m_nHttpMapIndex = -1;
	private static int m_nHttpsMapIndex = -1;
	private static int m_nIqiyiMapIndex = -1;
	private static int m_nBTiMapIndex = -1;

	/**
	 * Tunnel session id from the last connect attempt; negative means no session. stopPortMapping
	 * uses it to choose between disconnecting and cancelling a pending connect.
	 */
	private static int nStart = -1;

	/**
	 * Local ends of the four port mappings, parsed from FileConstants; they change when a retry
	 * shifts them.
	 */
	private static int tutkHttpPort;
	private static int tutkHttpsPort;
	private static int iQiyiHttpPort;
	private static int bTHttpPort;

	private int m_nInit = -1;

	public TutkConnect(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Sets up both the comm layer and the tunnel agent, then runs the connect in TutkAsynctask,
	 * with a 30-second watchdog started alongside.
	 */
	public void searchDeviceByTutk() {
		mCommApis = new CommApis();
		mCommApis.initIOTC();

		// 2、Tutk 通道初始化
		m_tunnelApis = new P2PTunnelAPIs(this);
		String logPath = Environment.getExternalStorageDirectory() + "/histor/" + "P2PTunnel" + ".log";
		m_tunnelApis.P2PTunnelAgent_Set_Log_Path(logPath, 0);
		int nInitType = 6;
		m_nInit = m_tunnelApis.P2PTunnelAgentInitialize(nInitType);
		HSApplication.isH304SearchFinished = false;
		KLog.e("lvjinhui", "tutk开始操作了");

		// Each FileConstants port is a colon followed by digits; substring(1) drops the colon
		// before parsing.
		tutkHttpPort = Integer.parseInt(FileConstants.H304TUTKPORTHTTP.substring(1, FileConstants.H304TUTKPORTHTTP.length()));
		tutkHttpsPort = Integer.parseInt(FileConstants.H304TUTKPORTHTTPS.substring(1, FileConstants.H304TUTKPORTHTTPS.length()));
		iQiyiHttpPort = Integer.parseInt(FileConstants.H304IQIYIPORT.substring(1, FileConstants.H304IQIYIPORT.length()));
		bTHttpPort = Integer.parseInt(FileConstants.H304BTPORT.substring(1, FileConstants.H304BTPORT.length()));
		new TutkAsynctask().executeOnExecutor(Executors.newCachedThreadPool());
		// 三十秒后仍未找到则关闭
		new Thread(){
			@Override
			public void run() {
				super.run();
				try {
					sleep(30000);
					if (!HSApplication.isH304SearchFinished) {
						stopPortMapping();
					}
				}catch (Exception e){
					e.printStackTrace();
				}

			}
		}.start();
	}

	/**
	 * Stops the session and uninitialises the comm layer; the null check makes a repeat call do
	 * nothing.
	 */
	public static void stopSearch() {
		if (mCommApis != null) {
			mCommApis.stopSess();
			mCommApis.unInitIOTC();
			mCommApis = null;
		}
	}

	/**
	 * 停止tutk端口映射
	 */
	public static void stopPortMapping() {
		// Marked finished first, so a pending watchdog will not stop the tunnel again.
		HSApplication.isH304SearchFinished = true;
		if (null !=  m_tunnelApis) {
			// If any one mapping is active, all four indexes are released and reset to -1.
			if (m_nHttpMapIndex >= 0 || m_nHttpsMapIndex >= 0 || m_nIqiyiMapIndex >= 0 || m_nBTiMapIndex>=0) {
				m_tunnelApis.P2PTunnelAgent_StopPortMapping(m_nHttpMapIndex);
				m_tunnelApis.P2PTunnelAgent_StopPortMapping(m_nHttpsMapIndex);
				m_tunnelApis.P2PTunnelAgent_StopPortMapping(m_nIqiyiMapIndex);
				m_tunnelApis.P2PTunnelAgent_StopPortMapping(m_nBTiMapIndex);
				m_nHttpMapIndex = -1;
				m_nHttpsMapIndex = -1;
				m_nIqiyiMapIndex = -1;
				m_nBTiMapIndex = -1;
			}
			stopSearch();
			isRunning = false;
			KLog.e("lvjinhui", "tutk停止连接");
		}

		// An open session is disconnected on its own thread; with no session, the pending connect
		// for this uid is cancelled instead.
		if (nStart >= 0) {
			new Thread() {
				@Override
				public void run() {
					super.run();
					int i = nStart;
					KLog.e("lvjinhui", "正在停---->"+i);
					m_tunnelApis.P2PTunnelAgent_Disconnect(i);
					KLog.e("lvjinhui", "停掉了---->"+i);
				}
			}.start();
		} else {
			m_tunnelApis.P2PTunnelAgent_Connect_Stop(uid);
		}
	}

	public static boolean isRunning() {
		return isRunning;
	}

	class TutkAsynctask extends AsyncTask<String, Void, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isRunning = true;
		}

		@Override
		protected Integer doInBackground(String... params) {
			if (isCancelled()) {
				return nStart;
			}
			// 用户名和密码不足64位时用\0补齐
			if (username.length() < 64) {
				while (username.length() < 64) {
					username += "\0";
				}

			}

			if (password.length() < 64) {
				while (password.length() < 64) {
					password += "\0";
				}
			}

			String strAcc = username + password;
			byte[] bytesAcc = strAcc.getBytes();

			// 启动连接
			int[] nSecSessionStatus = new int[1];
			// Blocks this background thread until the agent returns a session id or a negative
			// error; the one-element array receives the session status.
			nStart = m_tunnelApis.P2PTunnelAgent_Connect(uid, bytesAcc, bytesAcc.length, nSecSessionStatus);

            if (m_nHttpMapIndex < 0 && m_nHttpsMapIndex < 0){
				// With no http and https mappings, and an error index (below -1) left from the
				// last attempt, all four local ports move up by 3 before mapping again.
				if (m_nHttpMapIndex < -1 || m_nHttpsMapIndex < -1 || m_nIqiyiMapIndex < -1 || m_nBTiMapIndex < -1){
					tutkHttpPort += 3;
					tutkHttpsPort += 3;
					iQiyiHttpPort += 3;
					bTHttpPort += 3;
				}
			}else {
				// Mappings left from an earlier session are released so the new session can map
				// the same local ports.
				m_tunnelApis.P2PTunnelAgent_StopPortMapping(m_nHttpMapIndex);
				m_tunnelApis.P2PTunnelAgent_StopPortMapping(m_nHttpsMapIndex);
				m_tunnelApis.P2PTunnelAgent_StopPortMapping(m_nIqiyiMapIndex);
				m_tunnelApis.P2PTunnelAgent_StopPortMapping(m_nBTiMapIndex);
				m_nHttpMapIndex = -1;
				m_nHttpsMapIndex = -1;
				m_nIqiyiMapIndex = -1;
				m_nBTiMapIndex = -1;
			}

			// Set whether or not the connect succeeded, so the watchdog does not fire after the
			// attempt returns.
			HSApplication.isH304SearchFinished = true;
			if (nStart >= 0) {
				// 500 * 1024 = 512000 bytes, the same value onTunnelSessionInfoChanged returns.
				int n = m_tunnelApis.P2PTunnel_SetBufSize(nStart, 500 * 1024);
				KLog.e("lvjinhui", "P2PTunnel_SetBufSize SID[" + nStart + "], result=>" + n);
				//http和https部分
				m_nHttpMapIndex = m_tunnelApis.P2PTunnelAgent_PortMapping(nStart, tutkHttpPort, 80);
				m_nHttpsMapIndex = m_tunnelApis.P2PTunnelAgent_PortMapping(nStart, tutkHttpsPort, 20443);
				//iQiyi部分
				m_nIqiyiMapIndex = m_tunnelApis.P2PTunnelAgent_PortMapping(nStart, iQiyiHttpPort, 46736);
				//bt下载部分
				m_nBTiMapIndex = m_tunnelApis.P2PTunnelAgent_PortMapping(nStart, bTHttpPort, 6800);
				// Success needs all four mappings; if even one fails, the failure message is sent
				// and everything is torn down.
				if (m_nHttpMapIndex >= 0 && m_nHttpsMapIndex >= 0 && m_nIqiyiMapIndex >= 0 && m_nBTiMapIndex>=0) {
					// The ports actually used are written back, so the next search starts from
					// them, including any +3 shift.
					FileConstants.H304TUTKPORTHTTP =":"+String.valueOf(tutkHttpPort);
					FileConstants.H304TUTKPORTHTTPS =":"+String.valueOf(tutkHttpsPort);
					FileConstants.H304IQIYIPORT =":"+String.valueOf(iQiyiHttpPort);
					FileConstants.H304BTPORT =":"+String.valueOf(bTHttpPort);

					SharedPreferencesUtil.setH304Param(HSApplication.getInstance(), "saveGateway", FileConstants.H304_TUTK_HTTP_SAVEGATEWAY);
					SharedPreferencesUtil.setH304Param(HSApplication.getInstance(), "httpsSaveGateway", "https://"+ "127.0.0.1"+FileConstants.H304TUTKPORTHTTPS);
					SharedPreferencesUtil.setH304Param(HSApplication.getInstance(), "iQiySaveGateway", FileConstants.H304_TUTK_IQIYI_SAVEGATEWAY);
					SharedPreferencesUtil.setH304Param(HSApplication.getInstance(), "BTSaveGateway", FileConstants.H304_TUTK_BT_SAVEGATEWAY);

					SharedPreferencesUtil.setH304Param(HSApplication.getInstance(), "connected", true);
					String saveGateway = (String) SharedPreferencesUtil.getH304Param(HSApplication.getInstance(), "saveGateway", "");
					String[] strAddr = saveGateway.split(":");
					String ipAddress = strAddr[1].substring(2, strAddr[1].length());
					SharedPreferencesUtil.setH304Param(HSApplication.getInstance(), "h304IpAddress", ipAddress);
					HSApplication.CONNECT_MODE = "tutk";
					HSH304Util.checkOutVisit(HSApplication.getInstance(), null);
					handler.sendEmptyMessage(FileConstants.TUTK_SEARCH_SUCCESS);
					// While tunnelled, an existing heartbeat service is suspended; if there is
					// none, one is started.
					if (HSApplication.getheartbeatService() != null) {
						HSApplication.getheartbeatService().suspend();
					} else {
						HSApplication.getInstance().startService(new Intent(HSApplication.getInstance(), HeartbeatService.class));
					}
					EventBus.getDefault().post(ConnectConstants.H304_ONLINE);
				} else {
					handler.sendEmptyMessage(FileConstants.TUTK_SEARCH_FAIL);
					stopPortMapping();
				}
			} else {
				// A failed connect is reported only while SADP is not searching, so a LAN search
				// that is still running can still succeed.
				if (nStart < 0 && !SadpConnect.isRunning) {
					handler.sendEmptyMessage(FileConstants.TUTK_SEARCH_FAIL);
					stopPortMapping();
				}
			}

			if (mCommApis != null) {
				mCommApis.start(uid, true, handler);
			}

			return nStart;
		}

	}

	/**
	 * Lazily creates the shared instance, but it replaces the handler and reloads uid from
	 * preferences on every call, so the latest caller receives results.
	 */
	public static TutkConnect getInstance(Handler handler) {
		if (instance == null) {
			instance = new TutkConnect(handler);
		}
		instance.handler = handler;
		uid = (String) SharedPreferencesUtil.getH304Param(HSApplication.getInstance(), "uuid", "");
		return instance;
	}

	@Override
	public void onTunnelStatusChanged(int nErrorCode, int nSID) {
		KLog.e("lvjinhui", "tutk断线--错误码：" + nErrorCode);
		EventBus.getDefault().post(ConnectConstants.H304_OFFLINE);
	}

	@Override
	public int onTunnelSessionInfoChanged(sP2PTunnelSessionInfo sessionInfo) {
		return 500 * 1024;
	}
}
