package com.jalvora.h304.connect;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.jalvora.h304.constants.ConnectConstants;
import com.jalvora.h304.constants.FileConstants;
import com.jalvora.h304.filesmodel.HSApplication;
import com.jalvora.h304.filesmodel.HeartbeatService;
import com.jalvora.h304.utils.HSH304Util;
import com.jalvora.h304.utils.SharedPreferencesUtil;
import com.zenvivio.liborbwebiot.ZenvivioP2PManager;
import com.zenvivio.m2m.P2PManager;
import com.socks.library.KLog;

import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ZenvivioConnect {

    /**
     * NAT type of the current tunnel, -1 when there is none; a change in this value is what
     * triggers port remapping in getConnectType.
     */
    public static int connectType = -1;
    private static final String RDZ = "rdz.orbwebsys.com";
    /**
     * Remote device ports requested with the tunnel; getLocalPort later looks up the local port
     * for each of them.
     */
    private static final List<Integer> remotPortList = Arrays.asList(80, 20443, 2080);
    /**
     * Set after the first successful connect and cleared by stopConnect; only while it is true
     * does a lost tunnel trigger a reconnect.
     */
    public static boolean isNeedReconnect = false;

    /**
     * Marks a connect started by the lost-connection handler, so that connect's success posts
     * ZENVIVIO_RECONNECT_SUCCESS exactly once.
     */
    private static boolean isReconnect = false;

    public static void startConnect(Context context, Handler handler) {
        String uid = (String) SharedPreferencesUtil.getH304Param(HSApplication.getInstance(), "uuid", "");
        KLog.e("ZenvivioLvjh", "uid===" + uid);
        ZenvivioP2PManager.getInstance().CreateP2PManagerFromID(context, uid, 9,
                RDZ, remotPortList,
                new ZenvivioP2PManager.P2P_OnConnectionReadyListener() {
                    @Override
                    public void onConnect(int error, P2PManager p2PManager) {
                        if (error == 0) {
                            KLog.e("ZenvivioLvjh", "PeerIP:" + ZenvivioP2PManager.getInstance().GetClientTunnelPeerAddress(uid));
                            KLog.e("ZenvivioLvjh", "P2PType:" + ZenvivioP2PManager.getInstance().GetClientTunnelConnType(uid));
                            // If getConnectType returns early (no manager or no port mapping),
                            // connectType keeps lastType and the device check runs here instead of
                            // in the mapping callback.
                            int lastType = connectType;
                            getConnectType(uid, p2PManager, handler);
                            HSApplication.CONNECT_MODE = "zenvivio";
                            // A new type remaps port 80 and checks the device once saveGateway is set.
                            if (connectType == lastType) HSH304Util.checkOutVisit(HSApplication.getInstance(), handler);
                            isNeedReconnect = true;
                            if (isReconnect) {
                                EventBus.getDefault().post(FileConstants.ZENVIVIO_RECONNECT_SUCCESS);
                                isReconnect = false;
                            }
                            if (HSApplication.getheartbeatService() != null) {
                                HSApplication.getheartbeatService().suspend();
                            } else {
                                HSApplication.getInstance().startService(new Intent(HSApplication.getInstance(), HeartbeatService.class));
                            }

                            EventBus.getDefault().post(ConnectConstants.H304_ONLINE);
                        } else {
                            // A failure posts H304_OFFLINE and sends ZENVIVIO_SEARCH_FAIL but
                            // leaves isNeedReconnect as it was.
                            KLog.e("ZenvivioLvjh", uid + " error: " + error);
                            EventBus.getDefault().post(ConnectConstants.H304_OFFLINE); //离线
                            handler.sendEmptyMessage(FileConstants.ZENVIVIO_SEARCH_FAIL);
                            return;

                        }

                    }
                }, new P2PManager.P2P_OnConnectionLostListener() {
                    @Override
                    public void onConnectionLost(String sid, int p2pType) {
                        P2PManager p2pManager = ZenvivioP2PManager.getInstance().getP2PManagerFromID(sid);
                        // A loss reported while the manager still has its ports mapped is ignored.
                        if (p2pManager != null) {
                            if (p2pManager.isPortMapped()) {
                                KLog.e("ZenvivioLvjh", sid + " connection still exists");
                                return;

                            }
                        }
                        KLog.e("ZenvivioLvjh", sid + " " + String.valueOf(p2pType) + "connection lost");
                        //断开连接
                        connectType = -1;
                        if (isNeedReconnect) {
                            isReconnect = true;
                            try {
                                // The one-second pause and the new startConnect both run on the
                                // thread that delivered this callback.
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            startConnect(context,handler);
                        }
                    }
                });
    }

    /**
     * Acts only for a non-null, port-mapped manager whose peerRealType differs from connectType.
     * It records the new type and maps remote 80 to local 8080 asynchronously; meanwhile it writes
     * the HTTPS, dev and office gateways from the local ports of 20443 and 2080 and a fixed 8001.
     */
    private static void getConnectType(final String uid, P2PManager p2PManager, final Handler handler) {
        if (p2PManager == null) {
            KLog.e("ZenvivioLvjh", "getConnectType manager = null");
            return;
        }

        if (!p2PManager.isPortMapped()) {
            KLog.e("ZenvivioLvjh", "getConnectType manager = is not PortMapped");
            return;
        }
        int peerRealType = p2PManager.peerRealType;
        if (peerRealType != connectType) {
            KLog.e("ZenvivioLvjh", "NAT " + connectType + " -> " + peerRealType);
            connectType = peerRealType;
            ZenvivioP2PManager.getInstance().MapSpecificPort(p2PManager, 80, 8080, new ZenvivioP2PManager.P2P_CommonListener() {
                @Override
                public void onDone(boolean result) {
                    if (result) {
                        KLog.d("8000", "80->8080 映射成功");
                        FileConstants.H304TUTKPORTHTTP = ":8080";
                        SharedPreferencesUtil.setH304Param(HSApplication.getInstance(), "saveGateway", "http://127.0.0.1" + FileConstants.H304TUTKPORTHTTP);
                    } else {
                        KLog.d("8000", "80->8080 映射失败");//映射失败时改用20443对应的本地端口
                        // HTTP and HTTPS gateways then point at the same local port.
                        FileConstants.H304TUTKPORTHTTP = ":" + String.valueOf(getLocalPort(20443, uid));
                        SharedPreferencesUtil.setH304Param(HSApplication.getInstance(), "saveGateway", "http://127.0.0.1" + FileConstants.H304TUTKPORTHTTP);
                    }
                    String saveGateway = (String) SharedPreferencesUtil.getH304Param(HSApplication.getInstance(), "saveGateway", "");
                    String[] parts = saveGateway.split(":");
                    String ipAddress = parts[1].substring(2, parts[1].length());
                    SharedPreferencesUtil.setH304Param(HSApplication.getInstance(), "h304IpAddress", ipAddress);
                    HSH304Util.checkOutVisit(HSApplication.getInstance(), handler);
                }
            });
            FileConstants.H304TUTKPORTHTTPS = ":" + String.valueOf(getLocalPort(20443, uid));
            String port = ":" + String.valueOf(getLocalPort(2080, uid));

            {

                String tcp80 = String.valueOf(getLocalPort(80, uid));
                // When the local port for 80 is -1 the method returns here. H304TUTKPORTHTTPS is
                // already set, but none of the gateways below is stored and 8001 isn't mapped,
                // while the 80 to 8080 mapping requested above is still pending.
                if ("-1".equals(tcp80)) {
                    KLog.d("Orbwebljh", "port返回了-1");
                    return;
                }


            }
            SharedPreferencesUtil.setH304Param(HSApplication.getInstance(), "httpsSaveGateway", "https://127.0.0.1" + FileConstants.H304TUTKPORTHTTPS);
            SharedPreferencesUtil.setH304Param(HSApplication.getInstance(), "devSaveGateway", "http://127.0.0.1" + port);
            // The office gateway always points at local 8001, matching the mapping requested just
            // below; that mapping's result is only logged.
            SharedPreferencesUtil.setH304Param(HSApplication.getInstance(), "officeSaveGateway", "http://127.0.0.1:8001");
            SharedPreferencesUtil.setH304Param(HSApplication.getInstance(), "h304IpAddress", "127.0.0.1");

            ZenvivioP2PManager.getInstance().MapSpecificPort(p2PManager, 8001, 8001, new ZenvivioP2PManager.P2P_CommonListener() {

                @Override
                public void onDone(boolean result) {
                    if (result) {
                        KLog.d("8001", "映射成功");
                    } else {
                        KLog.d("8001", "映射失败");
                    }
                }
            });
        }

    }

    public static int getLocalPort(int remotePort, String uid) {

        int port = 10100;
        P2PManager p = ZenvivioP2PManager.getInstance().getOnLineP2PManager(uid);
        if (p != null) {
            port = p.getLocalPort(remotePort);
            KLog.d("Orbwebljh", "port：" + port);
        }
        return port;
    }


    /**
     * isNeedReconnect is cleared before the managers are released, so a connection-lost callback
     * that follows won't reconnect; connectType -1 makes the next connect map the ports again.
     */
    public static void stopConnect() {
        connectType = -1;
        isNeedReconnect = false;
        isReconnect = false;
        ZenvivioP2PManager.getInstance().ReleaseAllP2PManager();//必备操作


    }


}
