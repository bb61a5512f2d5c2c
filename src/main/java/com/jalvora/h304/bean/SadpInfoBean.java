/*
 * Serializable record of one device's network details and activation state. The activation byte is
 * stored as received and read back as a boolean: 0 means activated, and every other value means
 * not activated.
 */
package com.jalvora.h304.bean;

import java.io.Serializable;

/**
 * <p>
 * Description: Sadp信息
 */
public class SadpInfoBean implements Serializable {
    private static final int NON_ACTIVATED = 1;
    private static final int ACTIVATED = 0;
    private String ipAddress;
    private String buildVersion;
    private int bind;
    private String mac;
    private String model;
    private String serialNo;

    /**
     * A new bean holds 0 here, so one whose activation was never set reads as activated.
     */
    private byte isActivated;

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getBuildVersion() {
        return buildVersion;
    }

    public void setBuildVersion(String buildVersion) {
        this.buildVersion = buildVersion;
    }

    public int getBind() {
        return bind;
    }

    public void setBind(int bind) {
        this.bind = bind;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    /**
     * For example, after setIsActivated((byte) 1) this returns false, and after
     * setIsActivated((byte) 0) it returns true.
     */
    public boolean getIsActivated() {
        return isActivated == ACTIVATED;
    }

    public void setIsActivated(byte isActivated) {
        this.isActivated = isActivated;
    }
}
