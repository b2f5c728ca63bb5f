package com.pelvanix.model.pan.core;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * A canonical Palo Alto Networks (Panorama) object of the config store.
 */
public class PANNSXVMSeriesDevice extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.PANNSXVMSeriesDevice.config";
    private String ipAddress;

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }
}
