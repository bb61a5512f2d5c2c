/*
 * Finds devices on the local network by mDNS browsing for HTTP services with the tinydnssd
 * DiscoverResolver. A singleton holds one resolver: searchDeviceByNsd starts it unless a search is
 * already running. Each service update parses the JSON carried in a TXT record into an
 * NsdInfoBean, adds the service's address and hands the bean to the caller's callback. stopNsd
 * stops the resolver, and convertNsdInfoToSadpInfo copies a found bean into a SadpInfoBean.
 */
package com.jalvora.h304.connect;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.jalvora.h304.bean.NsdInfoBean;
import com.jalvora.h304.bean.SadpInfoBean;
import com.jalvora.h304.filesmodel.HSApplication;
import com.socks.library.KLog;
import com.youview.tinydnssd.DiscoverResolver;
import com.youview.tinydnssd.MDNSDiscover;

import java.util.Map;

/**
 * 替代SADP搜索设备的重要实现类
 */

public class NsdConnect {
    private static final String SERVICE_TYPE = "_http._tcp.";
    private DiscoverResolver resolver;
    public static final String TAG = "NsdConnect";
    /**
     * Volatile, so threads see its current value; set by searchDeviceByNsd and cleared only by
     * stopNsd, so a second search call does nothing until a stop.
     */
    public static volatile boolean isRunning = false;

    private static NsdConnect instance = new NsdConnect();

    public static NsdConnect getInstance() {
        return instance;
    }

    private NsdConnect() {

    }


    /**
     * 转变模式开始搜索设备
     */
    public void searchDeviceByNsd(Context context, final DeviceFindCallBack findCallBack) {
        if (!isRunning) {
            HSApplication.isH304SearchFinished = false;
            isRunning = true;
            //TINY-DNS-SCAN
            resolver = new DiscoverResolver(context, SERVICE_TYPE, new DiscoverResolver.Listener() {
                @Override
                public void onServicesChanged(Map<String, MDNSDiscover.Result> services) {
                    // Each update walks every service in the map it is given, so a device already
                    // reported can reach the callback again on a later update.
                    for (MDNSDiscover.Result info : services.values()) {
                        for (Map.Entry<String, String> entry : info.txt.dict.entrySet()) {
                            String description = entry.getKey();
                            // Only entries keyed "TXT" are treated as device JSON; other keys are
                            // ignored.
                            if (description.equals("TXT")) {
                                String deviceInfo = entry.getValue();
                                //返回的数据最后去除一个字符
                                deviceInfo = deviceInfo.substring(0, deviceInfo.length() - 1);
                                Gson gson = new Gson();
                                NsdInfoBean bean = null;
                                try {
                                    bean = gson.fromJson(deviceInfo, NsdInfoBean.class);
                                } catch (JsonSyntaxException e) {
                                    // A value that doesn't parse is logged and that entry skipped,
                                    // so the callback only ever sees beans that parsed.
                                    KLog.e(TAG, "err: " + deviceInfo);
                                }
                                if (bean != null) {
                                    // The IP comes from the A record of the result and is written
                                    // into the bean before the callback runs.
                                    String ip = info.a.ipaddr;
                                    bean.setIpAddress(ip);
                                    findCallBack.deviceFind(bean);
                                    KLog.e(TAG, "find: " + deviceInfo);
                                }
                            }
                        }
                    }
                }
            }, 500);
            resolver.start();
            KLog.e(TAG, "NSD开始");
        }
    }

    /**
     * WARNING
     * 仅仅是结束之前开启的搜索
     */
    public void stopNsd() {
        if (isRunning) {
            HSApplication.isH304SearchFinished = true;
            if (resolver != null && isRunning) {
                // The flag is cleared before stop() is called, so even if stop throws, and the
                // exception is swallowed, a new search can still start.
                isRunning = false;
                try {
                    resolver.stop();
                    // A stopped resolver is dropped, so a later call can't clear the flag of the
                    // search SadpConnect runs under the same flag.
                    resolver = null;
                    KLog.e(TAG, "NSD结束");
                } catch (Exception e) {
                }
            }
        }

    }

    //将NS协议的获取的设备信息转换为SADP搜索的信息
    public static SadpInfoBean convertNsdInfoToSadpInfo(NsdInfoBean bean) {
        SadpInfoBean sadpInfoBean = new SadpInfoBean();
        // Byte.parseByte needs a decimal string in -128..127, so "1" gives 1; any other value
        // throws NumberFormatException to the caller.
        sadpInfoBean.setIsActivated(Byte.parseByte(bean.getActivated()));
        sadpInfoBean.setModel(bean.getDeviceDescription());
        sadpInfoBean.setIpAddress(bean.getIpAddress());
        sadpInfoBean.setSerialNo(bean.getDeviceSN());
        sadpInfoBean.setBuildVersion(bean.getSoftwareVersion());
        return sadpInfoBean;
    }

    public interface DeviceFindCallBack {
        void deviceFind(NsdInfoBean deviceInfo);
    }
}
