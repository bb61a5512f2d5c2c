/*
 * Checks whether a string is an IPv4 address and tests, off the main thread, whether a host
 * answers. isHIpReachable runs IpCheckThread inside a FutureTask on one thread, while a second
 * thread waits on the result. That second thread posts a Message carrying a Boolean to the given
 * Handler. PingIPHandler unpacks the Message and passes the result to a PingIPInterface that it
 * holds weakly.
 */
package com.jalvora.h304.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.socks.library.KLog;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HSIpUtil {

    public interface PingIPInterface {
        void handleResult(boolean reachable);
    }

    public static class PingIPHandler extends Handler {
        /**
         * The weak reference keeps this handler from holding the callback, such as an Activity, in
         * memory. If the callback has been collected, the result is dropped.
         */
        private WeakReference<PingIPInterface> weakReference;

        public PingIPHandler(PingIPInterface callback) {
            weakReference = new WeakReference<>(callback);
        }

        @Override
        public void handleMessage(Message msg) {
            PingIPInterface callback = weakReference.get();
            if (callback != null) {
                // An Activity that is already finishing does not get the result.
                if (callback instanceof Activity && ((Activity) callback).isFinishing()) {
                    return;
                }
                // msg.obj must be a Boolean. isHIpReachable always sends one, and any other object
                // here would fail the cast.
                callback.handleResult((Boolean) msg.obj);
            }
        }
    }

    public static boolean isIP(String addr) {
        if (addr.length() < 7 || addr.length() > 15 || "".equals(addr)) {
            return false;
        }
        String rexp = "^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\.(00?\\d|1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(00?\\d|1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(00?\\d|1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$";

        Pattern pat = Pattern.compile(rexp);

        Matcher mat = pat.matcher(addr);

        return mat.find();
    }

    /**
     * 判断ip是否可以Ping，结果通过handler发送
     *
     * @param ipAddress
     * @param timeout
     * @param handler
     */
    public static void isHIpReachable(final String ipAddress, final int timeout,
                                      final Handler handler) {
        IpCheckThread ipCheckThread = new IpCheckThread(ipAddress, timeout);
        // The FutureTask turns a failure inside call(), such as an unknown host, into an
        // ExecutionException from get().
        final FutureTask<Boolean> result = new FutureTask<Boolean>(ipCheckThread);
        Thread t1 = new Thread(result);
        t1.start();
        // Blocking on get() in its own thread keeps the caller free. This thread always sends
        // exactly one message, with the result or with false after an exception.
        Runnable run = new Runnable() {

            @Override
            public void run() {
                Message msg = Message.obtain();
                msg.obj = false;
                try {
                    msg.obj = result.get();
                    handler.sendMessage(msg);
                } catch (InterruptedException | ExecutionException e) {
                    e.printStackTrace();
                    handler.sendMessage(msg);
                }
            }
        };
        Thread t = new Thread(run);
        t.start();
    }

    /**
     * timeout from isHIpReachable arrives here as the isReachable timeout in milliseconds.
     */
    static class IpCheckThread implements Callable<Boolean> {
        private String ip;
        private int timeout;

        public IpCheckThread(String ip, int timeout) {
            this.ip = ip;
            this.timeout = timeout;
        }

        @Override
        public Boolean call() throws Exception {
            boolean status = false;
            // isReachable can block for up to timeout milliseconds. An unresolvable name throws
            // from getByName instead of returning false.
            if (InetAddress.getByName(ip).isReachable(timeout)) {

                status = true;
                KLog.e("jwfip", "run1 : " + status);
            } else {
                KLog.e("jwfip", "run2 : " + status);
            }
            return status;
        }

    }

}
