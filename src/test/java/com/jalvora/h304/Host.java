package com.jalvora.h304;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests ask of the Robolectric host: where the device stand-in is, the phone's network,
 * and waiting for work that other threads (OkHttp, the stand-ins) hand to the main looper.
 */
public final class Host {

    private Host() {
    }

    /** Points the stand-ins' SADP and mDNS probes and their tunnels at the device stand-in on ip. */
    public static void deviceAt(String ip) {
        // These are JVM-wide system properties, so they stay set for later tests in the same JVM
        // until overwritten.
        System.setProperty("sadp.host", ip);
        System.setProperty("mdns.host", ip);
        System.setProperty("tunnel.peer", ip);
    }

    /** Makes a connected network of the given ConnectivityManager type the phone's active one. */
    public static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Idles the main looper every 50 ms until the condition holds or millis pass; whether it held. */
    public static boolean waitFor(Callable<Boolean> condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        try {
            while (true) {
                // Idling first lets posted callbacks run before the condition is read, so it is
                // checked at least once even when millis is 0.
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return true;
                }
                if (System.currentTimeMillis() > end) {
                    return false;
                }
                Thread.sleep(50);
            }
        } catch (Exception e) {
            // An exception from the condition, or an interrupted sleep, fails the test instead of
            // returning false.
            throw new AssertionError(e);
        }
    }

    /** Fails the test when the condition does not hold within 10 s. */
    public static void waitFor(Callable<Boolean> condition) {
        assertTrue("condition not met within 10 s", waitFor(condition, 10_000));
    }
}
