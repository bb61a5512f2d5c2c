/*
 * Finds the paired device on the local network through two discoveries run side by side: SADP
 * broadcasts and mDNS queries for the "_http._tcp." service. When a found device's serial matches
 * the "h304SerialNum" preference, the app switches to a direct LAN connection. Starting a search
 * first shuts down the other connection paths, and each discovery then reports devices to
 * deviceFind or HSDeviceFindCallBack. A match calls stopSadp, writes the device IP and gateway
 * URLs into the H304 preferences, sets CONNECT_MODE to "sadp" and sends SADP_SEARCH_SUCCESS to the
 * caller's Handler. The static isRunning and NsdConnect.isRunning flags keep either discovery from
 * starting twice, and stopSadp clears them here.
 */
package com.jalvora.h304.connect;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.jalvora.h304.bean.NsdInfoBean;
import com.jalvora.h304.constants.ConnectConstants;
import com.jalvora.h304.constants.FileConstants;
import com.jalvora.h304.filesmodel.HSApplication;
import com.jalvora.h304.filesmodel.HeartbeatService;
import com.jalvora.h304.utils.HSH304Util;
import com.jalvora.h304.utils.SharedPreferencesUtil;
import com.jalvora.h304.utils.ToolUtils;
import com.hikvision.sadp.DeviceFindCallBack;
import com.hikvision.sadp.SADP_DEVICE_INFO;
import com.hikvision.sadp.Sadp;
import com.socks.library.KLog;
import com.youview.tinydnssd.DiscoverResolver;
import com.youview.tinydnssd.MDNSDiscover;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class SadpConnect {
	/**
	 * Eagerly created singleton; the search and stop methods share its resolver and the static
	 * sadp handle.
	 */
	private static SadpConnect instance = new SadpConnect();

	/**
	 * Set when a search starts and nulled by stopSadp, which skips the library stop call while
	 * this is null.
	 */
	private static Sadp sadp;

	/**
	 * Public and static so TutkConnect can read it: a failed tunnel reports TUTK_SEARCH_FAIL only
	 * while this is false.
	 */
	public static boolean isRunning = false;

	private static final String SERVICE_TYPE = "_http._tcp.";

	/**
	 * Kept so stopSadp can stop the mDNS discovery that searchDeviceBySadp started.
	 */
	private DiscoverResolver resolver;

	public static SadpConnect getInstance() {
		return instance;
	}

	private SadpConnect() {
	}

	/**
	 * Starts both discoveries with callbacks bound to this context and handler; a discovery that
	 * is already running is left alone rather than restarted.
	 */
	public void searchDeviceBySadp(final Context context, final Handler handler) {

		HSApplication.isH304SearchFinished = false;
		// Only one other path is torn down. When Zenvivio is supported, that connection is stopped
		// with its reconnect flag cleared first; otherwise a running TUTK tunnel is stopped.
		if (HSH304Util.isZenviVioSupport()) {
			ZenvivioConnect.isNeedReconnect = false;
			ZenvivioConnect.stopConnect();

		} else {
			if (TutkConnect.isRunning()) {
				KLog.e("lvjinhui", "tutk正在运行");
				TutkConnect.stopPortMapping();
			}
		}
		if (!isRunning) {
			// sadp 搜索
			sadp = Sadp.getInstance();
			sadp.SADP_SetAutoRequestInterval(2);
			// The callback reads the stored serial on every device report, so it matches against
			// whatever serial is saved at that moment.
			sadp.SADP_Start_V30(new HSDeviceFindCallBack(context, sadp, handler));
			isRunning = true;
			KLog.e("lvjinhui", "启用sadp了");
		}

		if (!NsdConnect.isRunning) {
			// mdns 搜索
			NsdConnect.isRunning = true;
			resolver = new DiscoverResolver(context, SERVICE_TYPE, new DiscoverResolver.Listener() {
				@Override
				public void onServicesChanged(Map<String, MDNSDiscover.Result> services) {
					for (MDNSDiscover.Result result : services.values()) {
						for (Map.Entry<String, String> entry : result.txt.dict.entrySet()) {
							if (entry.getKey().equals("TXT")) {
								String str = entry.getValue();
								// The final character of the TXT value is dropped before parsing
								// it as JSON; a value that fails to parse is logged and that
								// record is skipped.
								String nsdString = str.substring(0, str.length() - 1);
								Gson gson = new Gson();
								NsdInfoBean infoBean = null;
								try {
									infoBean = gson.fromJson(nsdString, NsdInfoBean.class);
								} catch (JsonSyntaxException e) {
									KLog.e("NsdConnect fromSadp ", "err: " + nsdString);
								}
								if (null != infoBean) {
									// The address comes from the service's A record, not from the
									// JSON, and deviceFind needs it to build the gateway URLs.
									infoBean.setIpAddress(result.a.ipaddr);
									deviceFind(context, infoBean, handler);
									KLog.e("NsdConnect fromSadp ", "find: " + nsdString);
								}
							}
						}
					}
				}
			},500);
			resolver.start();
		}
	}

	/**
	 * Handles one mDNS result. It acts only when the result's serial equals the stored serial,
	 * stops both discoveries, and saves gateways only if an IP is present.
	 */
	private void deviceFind(final Context context, NsdInfoBean infoBean, final Handler handler) {
		String serialNum = (String) SharedPreferencesUtil.getH304Param(context, "h304SerialNum", "");
		if (serialNum.equals(infoBean.getDeviceSN())) {
			getInstance().stopSadp();
			HSApplication.isH304SearchFinished = true;
			String ipAddress = infoBean.getIpAddress();
			if (!ToolUtils.isEmpty(ipAddress)) {
				SharedPreferencesUtil.setH304Param(context, "h304IpAddress", ipAddress);
				// The mDNS path stores gateways on ports 80, 20443 and 2080 plus the model name.
				// It does not touch the heartbeat service or post the online event as the SADP
				// callback does.
				SharedPreferencesUtil.setH304Param(HSApplication.getInstance(), "saveGateway", "http://" + ipAddress + ":80");
				SharedPreferencesUtil.setH304Param(HSApplication.getInstance(), "httpsSaveGateway", "https://" + ipAddress + ":20443");
				SharedPreferencesUtil.setH304Param(HSApplication.getInstance(), "devSaveGateway", "http://" + ipAddress + ":2080");
				SharedPreferencesUtil.setH304Param(HSApplication.getInstance(), "connected", true);
				SharedPreferencesUtil.setH304Param(HSApplication.getInstance(), "h304model", infoBean.getDeviceDescription());
				HSApplication.CONNECT_MODE = "sadp";
				handler.sendEmptyMessage(FileConstants.SADP_SEARCH_SUCCESS);
			}
		}
	}

	/**
	 * Static variant with a caller-supplied callback. It starts only SADP, not mDNS, and it stops
	 * TUTK but never Zenvivio.
	 */
	public static void searchDeviceBySadp(DeviceFindCallBack callBack) {
		HSApplication.isH304SearchFinished = false;
		if (!isRunning) {
			isRunning = true;
			if (TutkConnect.isRunning()) {
				KLog.e("lvjinhui", "tutk正在运行");
				TutkConnect.stopPortMapping();
			}
			sadp = Sadp.getInstance();
			sadp.SADP_SetAutoRequestInterval(2);
			sadp.SADP_Start_V30(callBack);
			KLog.e("lvjinhui", "启用sadp了");
		}
	}

	/**
	 * Stops on a background thread, so callers return at once and the flags change later.
	 */
	public void stopSadp() {
		// 关闭sadp
		new Thread() {
			@Override
			public void run() {
				super.run();
				// isRunning and sadp are both checked, so repeated stops release the SADP handle
				// only once.
				if (isRunning) {
					if (sadp != null) {
						isRunning = false;
						sadp.SADP_Stop();
						sadp = null;
						HSApplication.isH304SearchFinished = true;
						KLog.e("lvjinhui", "sadp已停止了");
					}
				}

				// mDNS is stopped only when this object owns a resolver and NsdConnect still
				// reports it running; any exception from stop is swallowed.
				if (null != resolver) {
					if (NsdConnect.isRunning) {
						NsdConnect.isRunning = false;
						try {
							resolver.stop();
							// Dropped once stopped, so a later stop leaves NsdConnect's search running.
							resolver = null;
                            KLog.e("NSD结束");
						} catch (Exception e) {
                        }
					}
				}
			}
		}.start();
	}

	/**
	 * SADP device callback for the instance search: it stores context and handler and compares
	 * each reported serial with the saved one.
	 */
	static class HSDeviceFindCallBack implements DeviceFindCallBack {

		private Context context;

		private String serialNum;

		private Handler handler;

		public HSDeviceFindCallBack(Context context, Sadp sadp, Handler handler) {
			this.context = context;
			this.handler = handler;
		}

		@Override
		public void fDeviceFindCallBack(SADP_DEVICE_INFO sadp_device_info) {
			// Both fields are fixed-size NUL-padded byte arrays, decoded with bytesToString.
			final String ipAddress = bytesToString(sadp_device_info.szIPv4Address);
			final String deviceSerial = bytesToString(sadp_device_info.szSerialNO);
			// 这里要判断当前的
			serialNum = (String) SharedPreferencesUtil.getH304Param(context, "h304SerialNum", "");
			if (serialNum.equals(deviceSerial)) {
				getInstance().stopSadp();
				HSApplication.isH304SearchFinished = true;
				// A matching device with no IPv4 address still ends the search, but nothing is
				// saved and no success message is sent.
				if (!ToolUtils.isEmpty(ipAddress)) {
					SharedPreferencesUtil.setH304Param(context, "h304IpAddress", ipAddress);
					SharedPreferencesUtil.setH304Param(HSApplication.getInstance(), "saveGateway", "http://" + ipAddress + ":80");
					SharedPreferencesUtil.setH304Param(HSApplication.getInstance(), "httpsSaveGateway", "https://" + ipAddress + ":20443");
					SharedPreferencesUtil.setH304Param(HSApplication.getInstance(), "iQiySaveGateway", "http://" + ipAddress + ":46736");
					SharedPreferencesUtil.setH304Param(HSApplication.getInstance(), "BTSaveGateway", "http://" + ipAddress + ":6800");
					SharedPreferencesUtil.setH304Param(HSApplication.getInstance(), "connected", true);
					HSApplication.CONNECT_MODE = "sadp";
					handler.sendEmptyMessage(FileConstants.SADP_SEARCH_SUCCESS);
					// Reaching the device directly resumes a suspended heartbeat, or starts the
					// service if none exists; the TUTK path suspends it instead.
					if (HSApplication.getheartbeatService() != null) {
						if (HSApplication.getheartbeatService().suspendFlag) {
							HSApplication.getheartbeatService().resume();
						}
					} else {
						HSApplication.getInstance().startService(new Intent(HSApplication.getInstance(),HeartbeatService.class));
					}
					EventBus.getDefault().post(ConnectConstants.H304_ONLINE);
				}
			}
		}
	}

	/**
	 * Linear scan returning the index of the first byte equal to value, or -1 if none matches; an
	 * empty buffer gives -1.
	 */
	public static int searchByte(byte[] buffer, byte value) {
		int length = buffer.length;
		for (int n = 0; n < length; ++n) {
			if (buffer[n] == value) {
				return n;
			}

		}
		return -1;
	}

	/**
	 * Decodes as UTF-8 up to the first NUL, or the whole array if there is none. For example,
	 * bytes '1','0',0,'x' give "10". It returns null when decoding throws.
	 */
	public static String bytesToString(byte[] ip) {
		String name = null;
		try {
			int n = searchByte(ip, (byte) 0x0);
			name = new String(ip, 0, n < 0 ? ip.length : n, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			KLog.e("lvjinhui", "ip转化异常");
		}
		return name;
	}
}
