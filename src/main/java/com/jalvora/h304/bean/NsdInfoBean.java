/*
 * Describes one device found on the local network: one string per reported field, plus its IP
 * address. Equality and hash use DeviceSN alone, so a set of these beans keeps one entry per
 * serial number, and a later record for a device matches the earlier one. isCompleted tells
 * whether the fields it requires have all been filled.
 */
package com.jalvora.h304.bean;

import android.text.TextUtils;

/**
 * <p>
 * Description: 本地服务信息
 */
public class NsdInfoBean {

    private String DeviceDescription;
    private String DeviceSN;
    private String Activated;
    private String RemoteUuid;
    private String SoftwareVersion;
    private String Vender;
    private String MAC;
    private String Eth_MAC;
    private String ipAddress;

    /**
     * Identity is the serial number alone, so two beans for the same device with other fields
     * differing compare equal, and hash alike.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof NsdInfoBean) {
            // TextUtils.equals counts two null serials as equal, so beans whose serial is still
            // unset all match each other.
            return TextUtils.equals(((NsdInfoBean) obj).getDeviceSN(), this.DeviceSN);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // A null serial hashes to 0, which agrees with equals treating all null serials as the
        // same.
        return DeviceSN == null ? 0 : DeviceSN.hashCode();
    }

    /**
     * Only five fields are required. Remote UUID, vendor and both MAC fields may stay null while
     * the bean still counts as complete. Only null is checked, so an empty string passes.
     */
    public boolean isCompleted() {
        return getActivated() != null && getDeviceDescription() != null && getIpAddress() != null && getDeviceSN()
                != null && getSoftwareVersion() != null;
    }

    public String getDeviceDescription() {
        return DeviceDescription;
    }

    public void setDeviceDescription(String DeviceDescription) {
        this.DeviceDescription = DeviceDescription;
    }


    public String getDeviceSN() {
        return DeviceSN;
    }

    public void setDeviceSN(String DeviceSN) {
        this.DeviceSN = DeviceSN;
    }

    public String getActivated() {
        return Activated;
    }

    public void setActivated(String Activated) {
        this.Activated = Activated;
    }

    public String getRemoteUuid() {
        return RemoteUuid;
    }

    public void setRemoteUuid(String RemoteUuid) {
        this.RemoteUuid = RemoteUuid;
    }

    public String getSoftwareVersion() {
        return SoftwareVersion;
    }

    public void setSoftwareVersion(String SoftwareVersion) {
        this.SoftwareVersion = SoftwareVersion;
    }

    public String getVender() {
        return Vender;
    }

    public void setVender(String Vender) {
        this.Vender = Vender;
    }

    public String getMAC() {
        return MAC;
    }

    public void setMAC(String MAC) {
        this.MAC = MAC;
    }

    public String getEth_MAC() {
        return Eth_MAC;
    }

    public void setEth_MAC(String Eth_MAC) {
        this.Eth_MAC = Eth_MAC;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }
}
