package com.pelvanix.model.core.system;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.base.Preconditions;
import com.pelvanix.model.protobufs.ObjectType;

import java.util.Objects;

/**
 * Identifies a stored object: customer, object type (an {@link ObjectType} number) and object id.
 * Its string form is "customerId:objectType:objectId", e.g. "1:197:100".
 */
public class ModelKey {

    private static final String SEPARATOR = ":";

    private int customerId;
    private int objectType;
    private long objectId;

    public ModelKey() {
    }

    public ModelKey(int customerId, int objectType, long objectId) {
        this.customerId = customerId;
        this.objectType = objectType;
        this.objectId = objectId;
    }

    /**
     * Parses the string form "customerId:objectType:objectId".
     */
    public ModelKey(String key) {
        Preconditions.checkNotNull(key, "ModelKey string");
        String[] parts = key.split(SEPARATOR);
        Preconditions.checkArgument(parts.length == 3, "Invalid model key [%s]", key);
        this.customerId = Integer.parseInt(parts[0].trim());
        this.objectType = Integer.parseInt(parts[1].trim());
        this.objectId = Long.parseLong(parts[2].trim());
    }

    public static ModelKey create(int customerId, int objectType, long objectId) {
        return new ModelKey(customerId, objectType, objectId);
    }

    public static ModelKey create(int customerId, ObjectType objectType, long objectId) {
        return new ModelKey(customerId, objectType.getNumber(), objectId);
    }

    public static ModelKey create(String key) {
        return new ModelKey(key);
    }

    public static String createKey(int customerId, int objectType, long objectId) {
        return customerId + SEPARATOR + objectType + SEPARATOR + objectId;
    }

    public int getCustomerId() {
        return customerId;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public int getObjectType() {
        return objectType;
    }

    public void setObjectType(int objectType) {
        this.objectType = objectType;
    }

    public long getObjectId() {
        return objectId;
    }

    public void setObjectId(long objectId) {
        this.objectId = objectId;
    }

    /**
     * @return the string form "customerId:objectType:objectId"
     */
    @JsonIgnore
    public String getKey() {
        return createKey(customerId, objectType, objectId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ModelKey)) {
            return false;
        }
        ModelKey other = (ModelKey) o;
        return customerId == other.customerId && objectType == other.objectType && objectId == other.objectId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(customerId, objectType, objectId);
    }

    @Override
    public String toString() {
        return getKey();
    }

    /**
     * A model key together with the time of the version it was read at.
     */
    public static class WithTime {
        private final ModelKey modelKey;
        private final long timestamp;

        public WithTime(ModelKey modelKey, long timestamp) {
            this.modelKey = modelKey;
            this.timestamp = timestamp;
        }

        public ModelKey getModelKey() {
            return modelKey;
        }

        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof WithTime)) {
                return false;
            }
            WithTime other = (WithTime) o;
            return timestamp == other.timestamp && Objects.equals(modelKey, other.modelKey);
        }

        @Override
        public int hashCode() {
            return Objects.hash(modelKey, timestamp);
        }

        @Override
        public String toString() {
            return modelKey + "@" + timestamp;
        }
    }
}
