package com.pelvanix.model.hcx.core;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * The canonical cloud management platform as the programs store it in the config store.
 */
public class CloudManagementPlatform extends BaseDataEntity {
    private String cmpId;
    private String type;

    public String getCmpId() {
        return cmpId;
    }

    public void setCmpId(String cmpId) {
        this.cmpId = cmpId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
