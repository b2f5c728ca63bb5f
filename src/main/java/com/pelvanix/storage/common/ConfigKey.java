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

    /**
     * @return the key of a model key string "customerId:objectType:objectId"
     * @throws IllegalArgumentException for another form
     */
    public static ConfigKey parseSerializedKey(String key) {
        String[] parts = key.split(":");
        if (parts.length != 3) {
            throw new IllegalArgumentException("Not a key customerId:objectType:objectId: " + key);
        }
        try {
            return new ConfigKey(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Long.parseLong(parts[2]));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a key customerId:objectType:objectId: " + key, e);
        }
    }

    @Override
    public String toString() {
        return customerId + ":" + objectType + ":" + objectId;
    }
}
