package com.pelvanix.model.aws.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

public class AwsInterfaceRuntime extends BaseDataEntity {
    private Reference fwTransEntity;
    private Reference goTransEntity;

    public Reference getFwTransEntity() {
        return fwTransEntity;
    }

    public void setFwTransEntity(Reference fwTransEntity) {
        this.fwTransEntity = fwTransEntity;
    }

    public Reference getGoTransEntity() {
        return goTransEntity;
    }

    public void setGoTransEntity(Reference goTransEntity) {
        this.goTransEntity = goTransEntity;
    }
}
