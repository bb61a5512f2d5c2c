/*
 * EventBus string messages that the heartbeat service posts and matches with equals to report
 * device link and token state.
 */
package com.jalvora.h304.constants;

public class ConnectConstants {

    public static final String H304_OFFLINE = "h304_offline";//H304断线
    public static final String H304_ONLINE = "h304_online";//H304上线
    public static final String TOKEN_INVALID = "token_invalid";//TOKEN失活
}
