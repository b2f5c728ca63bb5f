package com.pelvanix.model.aws.ec2.core;

import com.pelvanix.model.core.BaseDataEntity;

public class AWSReference extends BaseDataEntity {
    private String objectId;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }
}
