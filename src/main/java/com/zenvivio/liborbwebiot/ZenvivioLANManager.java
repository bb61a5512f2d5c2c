/*
 * Wraps one TunnelAPIs invoker to start and stop LAN host listening for a single SID and to look
 * up client addresses. startHostErr holds the state shared by the host methods: -1 means not
 * started, 0 (CONN_ERROR_NONE) means listening, and any other value is a failed start.
 * StopHostListen only stops a successful start, then resets the state so StartHostListen can run
 * again.
 */
package com.zenvivio.liborbwebiot;

import android.util.Log;

import com.zenvivio.m2m.TunnelAPIs;

import java.util.HashMap;

public class ZenvivioLANManager
{
    private final String TAG = "ZenvivioLANManager";

    private final TunnelAPIs invoker = new TunnelAPIs();
    private int startHostErr = -1;
    private String mListeningSID;

    private static ZenvivioLANManager instance;

    public ZenvivioLANManager()
    {

    }


    public HashMap<String, String> QueryClientIP(String... SIDs)
    {
        HashMap<String, String> clientsIP2Port = new HashMap<String, String>();
        String ips = invoker.startClientLan(SIDs);
        if (ips != null)
        {
            try
            {
                String[] entities = ips.split(";");
                for (String entity : entities)
                {
                    if (entity != null && entity.length() > 1)
                    {
                        String[] map = entity.split(":");
                        if (map != null && map.length == 2)
                        {
                            clientsIP2Port.put(map[0], map[1]);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                Log.v(TAG, "QueryClientIP " + e.toString());
            }

        }
        return clientsIP2Port;
    }



    public int StartHostListen(String SID)
    {
        ZenvivioIOTManager.olog(TAG, "StartHostListen " + SID);
        if (isListening())
        {
            // Starting again while listening returns -1 and leaves the running session and its SID
            // untouched.
            return -1;
        }
        mListeningSID = SID;
        startHostErr = invoker.startHostLan(SID);
        return startHostErr;
    }

    public int StopHostListen()
    {
        // Without a successful start, this returns the stored code (-1 or the start error) and
        // never calls stopLan.
        if (startHostErr != APIResponse.CONN_ERROR_NONE)
        {
            return startHostErr;
        }
        ZenvivioIOTManager.olog(TAG, "StopHostListen " + mListeningSID);
        mListeningSID = null;
        startHostErr = -1;
        return invoker.stopLan();
    }

    public boolean isListening()
    {
        return startHostErr == APIResponse.CONN_ERROR_NONE;
    }
}
