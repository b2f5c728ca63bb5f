/*
 * A mutable holder for one device's reported properties, all kept as strings except the
 * logical-device reference, and its accessors only read or write fields. PanDeviceEntity wraps one
 * instance with an entity id and a manager id; this class has no entity id of its own.
 */
package com.pelvanix.model.pan;

/**
 * A Palo Alto Networks (Panorama) object as the collector sends it (read from JSON).
 */
public class PanDevice {
    /**
     * Held as a string, not a boolean, so whatever text arrives is kept unparsed, and it may be
     * null.
     */
    private String connected;
    private String family;
    private String hostname;
    private String ipAddress;
    /**
     * Points to a logical device through a PanReference (entityId, name, type) rather than an
     * object link; PanLogicalDevice holds its own device list of references, and nothing here
     * keeps the two consistent.
     */
    private PanReference logicalDevice;
    private String model;
    private String serial;
    private String swVersion;

    public String getConnected() {
        return connected;
    }

    public void setConnected(String connected) {
        this.connected = connected;
    }

    public String getFamily() {
        return family;
    }

    public void setFamily(String family) {
        this.family = family;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public PanReference getLogicalDevice() {
        return logicalDevice;
    }

    public void setLogicalDevice(PanReference logicalDevice) {
        this.logicalDevice = logicalDevice;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getSwVersion() {
        return swVersion;
    }

    public void setSwVersion(String swVersion) {
        this.swVersion = swVersion;
    }
}
