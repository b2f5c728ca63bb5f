package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.protobufs.ObjectType;

/**
 * The canonical nsx system event type as the programs store it in the config store.
 */
public class NSXSystemEventType extends BaseDataEntity {
    private ObjectType objectType;

    public ObjectType getObjectType() {
        return objectType;
    }

    public void setObjectType(ObjectType objectType) {
        this.objectType = objectType;
    }
}
