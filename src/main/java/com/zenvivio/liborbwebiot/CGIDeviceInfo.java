/*
 * Public fields hold one device's type, name, serial number, versions and capabilities. The three
 * lists start empty rather than null, and the three flags default to false.
 */
package com.zenvivio.liborbwebiot;

import java.util.ArrayList;

public class CGIDeviceInfo {
    public String DeviceType;
    public String DeviceName;
    public String SerialNum;
    public String HardwareVersion;
    public String SoftwareVersion;
    public ArrayList<String> PTZ = new ArrayList<String>();
    public ArrayList<String> VIDEO_QUALITY = new ArrayList<String>();
    public ArrayList<String> PICTURE_ADJUSTMENT = new ArrayList<String>();
    public boolean SUPPORT_NOTIFY;
    public boolean SUPPORT_PUSHTOTALK;
    public boolean SUPPORT_FISHEYE;
}
