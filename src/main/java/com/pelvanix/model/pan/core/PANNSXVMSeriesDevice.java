package com.pelvanix.model.pan.core;

import com.pelvanix.model.core.BaseDataEntity;

public class PANNSXVMSeriesDevice extends BaseDataEntity {
    private String ipAddress;

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }
}
