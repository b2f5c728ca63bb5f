package com.pelvanix.model.pan.core;

import com.pelvanix.model.core.Reference;

/**
 * A canonical Palo Alto Networks (Panorama) object of the config store: a VM-series firewall
 * deployed as an NSX service VM.
 */
public class PANNSXVMSeriesDevice extends PANDevice {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.PANNSXVMSeriesDevice.config";
    private com.pelvanix.model.core.IpAddress ipAddress;

    public com.pelvanix.model.core.IpAddress getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(com.pelvanix.model.core.IpAddress ipAddress) {
        this.ipAddress = ipAddress;
    }
}
