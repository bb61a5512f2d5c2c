// A small stand-in for the Hikvision SADP device-search SDK, written for this project from its callers.
package com.hikvision.sadp;

public interface DeviceFindCallBack {
    void fDeviceFindCallBack(SADP_DEVICE_INFO deviceInfo);
}
