// A small stand-in for the Hikvision SADP device-search SDK, written for this project from its callers.
// Instead of multicast it sends, every interval, a UDP unicast probe (java.util.Properties text
// "probe=sadp") to the device at the system property "sadp.host" (default 127.0.0.1), port 37020;
// each device answers with java.util.Properties text: ip, serial, desc, version, activated (0|1).
package com.hikvision.sadp;

import java.io.IOException;
import java.net.DatagramSocket;
import java.util.Arrays;
import java.util.Properties;

import standin.Probe;

public class Sadp {
    public static final int PORT = 37020;
    private static final Sadp instance = new Sadp();

    private int intervalSeconds = 1;
    private DatagramSocket socket;

    public static Sadp getInstance() {
        return instance;
    }

    public void SADP_SetAutoRequestInterval(int seconds) {
        intervalSeconds = seconds;
    }

    public synchronized void SADP_Start_V30(final DeviceFindCallBack callBack) {
        try {
            socket = new DatagramSocket();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        Probe.repeat(socket, "sadp.host", PORT, "probe=sadp\n".getBytes(Probe.UTF8), intervalSeconds * 1000L, new Probe.Answers() {
            @Override
            public void received(Properties answer) {
                SADP_DEVICE_INFO info = new SADP_DEVICE_INFO();
                info.szIPv4Address = cString(answer.getProperty("ip", ""));
                info.szSerialNO = cString(answer.getProperty("serial", ""));
                info.szDevDesc = cString(answer.getProperty("desc", ""));
                info.szDeviceSoftwareVersion = cString(answer.getProperty("version", ""));
                info.byActivated = Byte.parseByte(answer.getProperty("activated", "0"));
                callBack.fDeviceFindCallBack(info);
            }
        }, "sadp");
    }

    public synchronized void SADP_Stop() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    private static byte[] cString(String s) {
        byte[] b = s.getBytes(Probe.UTF8);
        return Arrays.copyOf(b, b.length + 1);
    }
}
