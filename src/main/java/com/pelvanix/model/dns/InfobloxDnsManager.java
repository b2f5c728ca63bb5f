package com.pelvanix.model.dns;

import com.pelvanix.model.core.BaseDataEntity;

public class InfobloxDnsManager extends BaseDataEntity {
    private String managerId;
    private String version;

    public String getManagerId() {
        return managerId;
    }

    public void setManagerId(String managerId) {
        this.managerId = managerId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
