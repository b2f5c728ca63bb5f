package com.pelvanix.model.aws.core;

import com.pelvanix.model.core.BaseDataEntity;

public class AWSService extends BaseDataEntity {
    private String protocol;

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }
}
