package com.pelvanix.storage.common;

/**
 * Key of one object in the config store: customer, object type (an ObjectType number) and object id.
 */
public class ConfigKey {
    public int customerId;
    public long objectId;
    public int objectType;

    public ConfigKey() {
    }

    public ConfigKey(int customerId, int objectType, long objectId) {
        this.customerId = customerId;
        this.objectType = objectType;
        this.objectId = objectId;
    }

    @Override
    public String toString() {
        return customerId + ":" + objectType + ":" + objectId;
    }
}
