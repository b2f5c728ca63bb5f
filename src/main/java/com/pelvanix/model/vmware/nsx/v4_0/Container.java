package com.pelvanix.model.vmware.nsx.v4_0;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * The canonical container as the programs store it in the config store.
 */
public class Container extends BaseDataEntity {
    private String id;
    private String type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
