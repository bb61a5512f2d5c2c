package com.jalvora.h304.interfaces;

/**
 * Told whether the Wi-Fi network is now connected.
 */
public interface NetChangeCallback {
    /**
     * isConnect is true when Wi-Fi is now connected, false when it was lost.
     */
    void onChange(boolean isConnect);
}
