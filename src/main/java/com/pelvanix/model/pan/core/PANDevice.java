/*
 * Canonical firewall device record holding identity strings (serial, model, family, vendor,
 * version), an IpAddress, a connection flag, a compliance value and a reference to its logical
 * device. It has no type constant and no collections, and every field starts null.
 */
package com.pelvanix.model.pan.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.DeviceCompliance;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;

/**
 * A canonical Palo Alto Networks (Panorama) object of the config store.
 */
public class PANDevice extends BaseDataEntity {
    /**
     * Boxed Boolean, so it has three states: true, false, and null while unset. Unboxing it, as in
     * if (getConnected()), throws NullPointerException while it is null.
     */
    private Boolean connected;
    private DeviceCompliance deviceCompliance;
    private String family;
    /**
     * Held as the IpAddress type, unlike PANManager, which keeps its address as a plain string.
     */
    private IpAddress ipAddress;
    /**
     * A canonical Reference to the logical device, not the vendor PanReference type.
     */
    private Reference logicalDevice;
    private String model;
    private String serial;
    private String vendor;
    private String version;

    public Boolean getConnected() {
        return connected;
    }

    public void setConnected(Boolean connected) {
        this.connected = connected;
    }

    public DeviceCompliance getDeviceCompliance() {
        return deviceCompliance;
    }

    public void setDeviceCompliance(DeviceCompliance deviceCompliance) {
        this.deviceCompliance = deviceCompliance;
    }

    public String getFamily() {
        return family;
    }

    public void setFamily(String family) {
        this.family = family;
    }

    public IpAddress getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(IpAddress ipAddress) {
        this.ipAddress = ipAddress;
    }

    public Reference getLogicalDevice() {
        return logicalDevice;
    }

    public void setLogicalDevice(Reference logicalDevice) {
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

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
