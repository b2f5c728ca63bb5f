package com.pelvanix.model.dns;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * A canonical DNS object of the config store.
 */
public class InfobloxDnsManager extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.InfobloxDnsManager.config";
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
