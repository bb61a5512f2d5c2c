package com.jalvora.h304.connect.event;

/**
 * One device event line as Gson reads it, posted on EventBus.
 */
public class LatestNewsMessage {

    /**
     * Set by Gson from the event line's "code" field.
     */
    private int code;

    public void setCode(int code) {
        this.code = code;
    }
}
