package com.zenvivio.liborbwebiot;

import java.util.HashMap;
import java.util.Map;

/**
 * A plain holder whose AliveUrls map starts empty, not null.
 */
public class CGIRtspInfo {
    public int MAX_Channels;
    public int STATUS;
    // Stream URL by channel id.
    public Map<Integer, String> AliveUrls = new HashMap<Integer, String>();
}
