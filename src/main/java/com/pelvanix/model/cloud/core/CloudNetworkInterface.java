package com.pelvanix.model.cloud.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

public class CloudNetworkInterface extends BaseDataEntity {
    private Reference goTransEntity;

    public Reference getGoTransEntity() {
        return goTransEntity;
    }

    public void setGoTransEntity(Reference goTransEntity) {
        this.goTransEntity = goTransEntity;
    }
}
