/*
 * Mutable holder for one device's identity fields: a serial number, an activation flag, firmware
 * strings and a UUID with an integer type code. It has only getters and setters with no checks, so
 * string fields stay null and int fields stay 0 until set.
 */
package com.jalvora.h304.bean;

public class DeviceInfo {

    /**
     * Stored apart from Serial_Number; no code here keeps the two in step.
     */
    private String serialnum;
    private int active;
    private String Bios;
    private String Version;
    private String Serial_Number;
    private String uuid;
    private int uuid_type;

    public String getSerialnum() {
        return serialnum;
    }

    public void setSerialnum(String serialnum) {
        this.serialnum = serialnum;
    }

    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public String getBios() {
        return Bios;
    }

    public void setBios(String Bios) {
        this.Bios = Bios;
    }

    public String getVersion() {
        return Version;
    }

    public void setVersion(String Version) {
        this.Version = Version;
    }

    public String getSerial_Number() {
        return Serial_Number;
    }

    public void setSerial_Number(String Serial_Number) {
        this.Serial_Number = Serial_Number;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getUuid_type() {
        return uuid_type;
    }

    public void setUuid_type(int uuid_type) {
        this.uuid_type = uuid_type;
    }

}
