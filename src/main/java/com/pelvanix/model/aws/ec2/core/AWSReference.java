package com.pelvanix.model.aws.ec2.core;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * A canonical AWS object of the config store.
 */
public class AWSReference extends BaseDataEntity {
    private String objectId;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }
}
