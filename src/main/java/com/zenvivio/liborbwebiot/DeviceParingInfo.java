/*
 * Carries a pairing key, its creation and expiry strings, and an error text.
 */
package com.zenvivio.liborbwebiot;

public class DeviceParingInfo {
    public String pairing_key;
    public String created_at;
    public String expired_at;
    public String error;
}
