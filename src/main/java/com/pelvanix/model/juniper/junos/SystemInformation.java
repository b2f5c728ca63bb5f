/*
 * Carries four strings about one Junos device (hardware model, host name, OS name and serial
 * number) as a plain bean with a getter and setter per field. Nothing is validated, and each value
 * is null until set.
 */
package com.pelvanix.model.juniper.junos;

/**
 * A Juniper (Junos) object as the collector sends it (read from JSON).
 */
public class SystemInformation {
    /**
     * All four values are kept exactly as read, with no case or whitespace changes.
     */
    private String hardwareModel;
    private String hostName;
    private String osName;
    private String serialNumber;

    public String getHardwareModel() {
        return hardwareModel;
    }

    public void setHardwareModel(String hardwareModel) {
        this.hardwareModel = hardwareModel;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getOsName() {
        return osName;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }
}
