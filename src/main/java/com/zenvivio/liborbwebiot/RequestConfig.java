package com.zenvivio.liborbwebiot;

/**
 * Settings for one CgiRequestTask. type picks the request (1000–1005), and file_path is used only by type
 * 1003.
 */
public class RequestConfig {
    public CgiRequestTask.ReqCallback listener;
    /**
     * The port on 127.0.0.1. type defaults to 0, which sendRequest rejects.
     */
    public int port;
    public int type ;
    public String file_path;
}
