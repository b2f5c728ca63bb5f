package com.pelvanix.model.cloud.core;

import com.pelvanix.model.core.BaseDataEntity;

public class CloudService extends BaseDataEntity {
    private String protocol;

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }
}
