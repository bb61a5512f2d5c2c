// The discovery stand-ins' probing (SADP and tinydnssd), written for this project: a UDP unicast
// probe to one device address, repeated each interval, with every answer read as
// java.util.Properties text.
package standin;

import java.io.IOException;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.Properties;

public class Probe {
    public static final Charset UTF8 = Charset.forName("UTF-8");

    public interface Answers {
        void received(Properties answer);
    }

    /** A probe or an answer: java.util.Properties text. */
    public static Properties read(DatagramPacket p) throws IOException {
        Properties text = new Properties();
        text.load(new StringReader(new String(p.getData(), 0, p.getLength(), UTF8)));
        return text;
    }

    /**
     * On its own thread, sends probe to the address in the system property hostProperty (default
     * 127.0.0.1) every intervalMillis and hands each answer on, until the socket is closed.
     */
    public static void repeat(final DatagramSocket s, final String hostProperty, final int port, final byte[] probe,
                              final long intervalMillis, final Answers answers, String threadName) {
        new Thread(threadName) {
            @Override
            public void run() {
                byte[] buf = new byte[4096];
                try {
                    InetAddress host = InetAddress.getByName(System.getProperty(hostProperty, "127.0.0.1"));
                    while (true) {
                        s.send(new DatagramPacket(probe, probe.length, host, port));
                        long end = System.currentTimeMillis() + intervalMillis;
                        long left;
                        while ((left = end - System.currentTimeMillis()) > 0) {
                            s.setSoTimeout((int) left);
                            DatagramPacket p = new DatagramPacket(buf, buf.length);
                            try {
                                s.receive(p);
                            } catch (SocketTimeoutException e) {
                                break;
                            }
                            answers.received(read(p));
                        }
                    }
                } catch (IOException e) {
                    // the socket was closed by the stop call
                }
            }
        }.start();
    }
}
