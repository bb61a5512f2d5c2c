// A small stand-in for the Hikvision SADP device-search SDK, written for this project from its callers.
// Instead of multicast it sends, every interval, a UDP unicast probe (java.util.Properties text
// "probe=sadp") to the device at the system property "sadp.host" (default 127.0.0.1), port 37020;
// each device answers with java.util.Properties text: ip, serial, desc, version, activated (0|1).
package com.hikvision.sadp;

import java.io.IOException;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Properties;

public class Sadp {
    public static final int PORT = 37020;
    private static final Charset UTF8 = Charset.forName("UTF-8");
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
        final DatagramSocket s = socket;
        new Thread("sadp") {
            @Override
            public void run() {
                byte[] probe = "probe=sadp\n".getBytes(UTF8);
                byte[] buf = new byte[2048];
                try {
                    InetAddress host = InetAddress.getByName(System.getProperty("sadp.host", "127.0.0.1"));
                    while (true) {
                        s.send(new DatagramPacket(probe, probe.length, host, PORT));
                        long end = System.currentTimeMillis() + intervalSeconds * 1000L;
                        long left;
                        while ((left = end - System.currentTimeMillis()) > 0) {
                            s.setSoTimeout((int) left);
                            DatagramPacket p = new DatagramPacket(buf, buf.length);
                            try {
                                s.receive(p);
                            } catch (SocketTimeoutException e) {
                                break;
                            }
                            Properties answer = new Properties();
                            answer.load(new StringReader(new String(p.getData(), 0, p.getLength(), UTF8)));
                            SADP_DEVICE_INFO info = new SADP_DEVICE_INFO();
                            info.szIPv4Address = cString(answer.getProperty("ip", ""));
                            info.szSerialNO = cString(answer.getProperty("serial", ""));
                            info.szDevDesc = cString(answer.getProperty("desc", ""));
                            info.szDeviceSoftwareVersion = cString(answer.getProperty("version", ""));
                            info.byActivated = Byte.parseByte(answer.getProperty("activated", "0"));
                            callBack.fDeviceFindCallBack(info);
                        }
                    }
                } catch (IOException e) {
                    // the socket was closed by SADP_Stop
                }
            }
        }.start();
    }

    public synchronized void SADP_Stop() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    private static byte[] cString(String s) {
        byte[] b = s.getBytes(UTF8);
        return Arrays.copyOf(b, b.length + 1);
    }
}
