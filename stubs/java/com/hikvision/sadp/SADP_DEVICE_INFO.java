// A small stand-in for the Hikvision SADP device-search SDK, written for this project from its callers.
package com.hikvision.sadp;

/**
 * One answering device. The byte[] fields hold UTF-8 text ended by a 0 byte, as the native
 * structure does.
 */
public class SADP_DEVICE_INFO {
    public byte[] szIPv4Address;
    public byte[] szSerialNO;
    public byte[] szDevDesc;
    public byte[] szDeviceSoftwareVersion;
    public byte byActivated;
}
