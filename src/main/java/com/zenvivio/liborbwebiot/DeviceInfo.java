/*
 * Holds a device's name and sid as two public strings, with no behaviour.
 */
package com.zenvivio.liborbwebiot;

public class DeviceInfo {
    public String name;
    public String sid;
}
