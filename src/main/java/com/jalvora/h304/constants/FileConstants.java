/*
 * Shared constants for reaching the device: REST paths appended to a saved gateway URL, mount
 * paths, protocol and port fragments that are joined into URLs, and integer codes. The connection
 * searches send those codes as Handler message types to the heartbeat service's reconnect logic.
 */
package com.jalvora.h304.constants;

public class FileConstants {

    public static final String H304LOGIN = "/rest/1.1/login";//登录网络请求
    public static final String H304_GET_DEVICE_INFO = "/public/1.1/config";
    public static final String CONFIG = "/rest/1.0/config";
    /**
     * The heartbeat posts to this path with the access token and action in the query string;
     * NEWVERSIONCONFIG holds the same path.
     */
    public static final String NEWCONFIG = "/rest/1.1/config";
    public static final String NEWVERSIONCONFIG = "/rest/1.1/config";
    public static final String FILE = "/rest/1.0/file";


    public static final String HOME = "/mnt/";
    public static final String SD = "/mnt/sdcard/";

    /**
     * The protocol strings end with a colon and carry no slashes, so a host must be joined with a
     * leading "//", as the gateway URLs below are.
     */
    public static final String H304PROTOCOL = "http:";
    public static final String H304PROTOCOLHTTPS = "https:";

    public static final String H304_SEED = "Hikstor_H100_Password_Seed";

    public static final String H304PORT = ":80";
    public static final String H304PORTHTTPS = ":20443";
    public static final String H304_PERMISSION_STANDARD_FIRMWARE_VERSION = "V1.4.0_Build_180114";
    /**
     * These ints serve as Message.what values in HeartbeatService's handler switch, so they must
     * stay distinct: duplicates would not compile as case labels.
     */
    public static final int SADP_SEARCH_SUCCESS = 1000;
    public static final int SADP_SEARCH_FAIL = 1001;
    public static final int ZENVIVIO_SEARCH_SUCCESS = 1496;
    public static final int ZENVIVIO_SEARCH_FAIL = 1497;
    public static final int TUTK_SEARCH_SUCCESS = 2000;
    public static final int TUTK_SEARCH_FAIL = 2001;
    public static final int RECONNECT_SEARCH = 2002;
    /**
     * These port fields are not final, but the gateway URLs below copy them when the class loads,
     * so reassigning a port later does not change those URLs.
     */
    public static String H304TUTKPORTHTTP = ":8080";
    public static String H304TUTKPORTHTTPS = ":8081";
    public static String H304IQIYIPORT = ":8082";
    public static String H304BTPORT = ":8083";
    public static String H304OFFICEPORT = ":8001";
    public static String H304_BT_PORT = ":6800";
    public static String H304_TUTK_HTTP_SAVEGATEWAY = H304PROTOCOL + "//127.0.0.1" + H304TUTKPORTHTTP;
    public static String H304_TUTK_IQIYI_SAVEGATEWAY = H304PROTOCOL + "//127.0.0.1" + H304IQIYIPORT;
    public static String H304_TUTK_BT_SAVEGATEWAY = H304PROTOCOL + "//127.0.0.1" + H304BTPORT;


    public static final String ZENVIVIO_RECONNECT_SUCCESS = "ZENVIVIO_RECONNECT_SUCCESS";

}
