/*
 * Groups the email, pairing key, sid, MAC address and password strings for registering a device.
 */
package com.zenvivio.liborbwebiot;

public class DeviceRegisterInfo {
    public String userEmail;
    public String pairingKey;
    public String sid;
    public String macAddress;
    public String password;
}
