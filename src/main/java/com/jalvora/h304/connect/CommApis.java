package com.jalvora.h304.connect;

import android.os.Handler;

import com.jalvora.h304.constants.FileConstants;
import com.socks.library.KLog;
import com.tutk.IOTC.IOTCAPIs;

/**
 * The TUTK IOTC session to the device, opened after the tunnel search. A session that can't be
 * opened is reported, when asked, as TUTK_SEARCH_FAIL, so the caller's reconnect goes on.
 */
public class CommApis {

    /**
     * -1 means no session is open. stopSess closes only a non-negative id and then resets it to
     * -1, so a second call does nothing.
     */
    private int mSid = -1;

    public int initIOTC() {
        return IOTCAPIs.IOTC_Initialize2(0);
    }

    /**
     * Returns the IOTC session id, negative on failure. The failure message goes to the handler
     * only when reportFail is set.
     */
    public int start(String uid, boolean reportFail, Handler handler) {
        mSid = IOTCAPIs.IOTC_Connect_ByUID(uid);
        KLog.e("lvjinhui", "IOTC session " + uid + ": " + mSid);
        if (mSid < 0 && reportFail) {
            handler.sendEmptyMessage(FileConstants.TUTK_SEARCH_FAIL);
        }
        return mSid;
    }

    public void stopSess() {
        if (mSid >= 0) {
            IOTCAPIs.IOTC_Session_Close(mSid);
            mSid = -1;
        }
    }

    public int unInitIOTC() {
        return IOTCAPIs.IOTC_DeInitialize();
    }
}
