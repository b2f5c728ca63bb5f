package com.pelvanix.model.core.system;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.base.Preconditions;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.protobufs.ModelKeyProto;
import com.pelvanix.model.protobufs.ModelKeys;
import com.pelvanix.model.protobufs.ObjectType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Identifies a stored object: customer, object type (an {@link ObjectType} number) and object id.
 * Its string form is "customerId:objectType:objectId", e.g. "1:197:100".
 */
public class ModelKey implements Comparable<ModelKey> {

    private static final String SEPARATOR = ":";
    private static final Pattern KEY_PATTERN = Pattern.compile("^\\s*-?\\d+\\s*:\\s*-?\\d+\\s*:\\s*-?\\d+\\s*$");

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
     * @param validate whether to check that the object type is one of {@link ObjectType}; keys read
     *                 back from the stores are taken as they are (false)
     */
    public ModelKey(int customerId, int objectType, long objectId, boolean validate) {
        this(customerId, objectType, objectId);
        if (validate) {
            Preconditions.checkArgument(ObjectType.forNumber(objectType) != null, "Unknown object type %s", objectType);
        }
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

    /**
     * The key of an object of the kind the entity type (e.g. EndpointIPEntity.ENTITY_TYPE) is
     * registered for.
     */
    public static ModelKey create(int customerId, String entityType, long objectId) {
        return new ModelKey(customerId, ModelObjectMapper.mapObjectType(entityType), objectId);
    }

    public static ModelKey create(String key) {
        return new ModelKey(key);
    }

    /**
     * @return true if the string is a model key's string form "customerId:objectType:objectId"
     */
    public static boolean isModelKey(String key) {
        if (key == null || !KEY_PATTERN.matcher(key).matches()) {
            return false;
        }
        try {
            new ModelKey(key);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * @return the model key of the string, or null when the string is not a model key
     */
    public static ModelKey createIfValid(String key) {
        return isModelKey(key) ? new ModelKey(key) : null;
    }

    /**
     * Parses each string form into a model key, in order.
     */
    public static List<ModelKey> toModelKey(List<String> keys) {
        List<ModelKey> modelKeys = new ArrayList<>(keys.size());
        for (String key : keys) {
            modelKeys.add(new ModelKey(key));
        }
        return modelKeys;
    }

    /**
     * @return the string forms of the model keys, in order
     */
    public static List<String> toKeyStr(Iterable<ModelKey> modelKeys) {
        List<String> keys = new ArrayList<>();
        for (ModelKey modelKey : modelKeys) {
            keys.add(modelKey.getKey());
        }
        return keys;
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

    /**
     * Sets customer, object type and object id from the string form
     * "customerId:objectType:objectId".
     */
    public void setKey(String key) {
        ModelKey parsed = new ModelKey(key);
        this.customerId = parsed.customerId;
        this.objectType = parsed.objectType;
        this.objectId = parsed.objectId;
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

    /** Orders model keys by customer, object type and object id (e.g. as map keys of a stored entity). */
    @Override
    public int compareTo(ModelKey other) {
        return ModelUtils.modelKeyComparator.compare(this, other);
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

        /** @return the model key's string form */
        public String getKey() {
            return modelKey.getKey();
        }

        public long getTimestamp() {
            return timestamp;
        }

        /** @return the model keys of the keys with time, in their order */
        public static java.util.List<ModelKey> toKeys(Iterable<WithTime> keysWithTime) {
            java.util.List<ModelKey> keys = new java.util.ArrayList<>();
            for (WithTime keyWithTime : keysWithTime) {
                keys.add(keyWithTime.getModelKey());
            }
            return keys;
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

    /**
     * @return this key as a model key message
     * @throws IllegalArgumentException when the object type number names no object type
     */
    public ModelKeyProto toMkProto() {
        ObjectType type = ObjectType.forNumber(objectType);
        Preconditions.checkArgument(type != null, "Unknown object type %s", objectType);
        return ModelKeyProto.newBuilder().setCustomerId(customerId).setObjectType(type).setObjectId(objectId).build();
    }

    public static ModelKey fromMkProto(ModelKeyProto proto) {
        return new ModelKey(proto.getCustomerId(), proto.getObjectType().getNumber(), proto.getObjectId());
    }

    /** The model key a message carries in its proto form. */
    public static ModelKey create(ModelKeyProto proto) {
        return fromMkProto(proto);
    }

    /**
     * Packs keys of one customer: object ids and object types as two parallel lists.
     *
     * @throws IllegalArgumentException for keys of more than one customer or an unknown object type
     */
    public static ModelKeys toMksProto(Collection<ModelKey> modelKeys) {
        ModelKeys.Builder builder = ModelKeys.newBuilder();
        Integer customerId = null;
        for (ModelKey mk : modelKeys) {
            if (customerId == null) {
                customerId = mk.getCustomerId();
                builder.setCustomerId(customerId);
            }
            Preconditions.checkArgument(customerId == mk.getCustomerId(), "Model keys of more than one customer");
            ObjectType type = ObjectType.forNumber(mk.getObjectType());
            Preconditions.checkArgument(type != null, "Unknown object type %s", mk.getObjectType());
            builder.addObjectId(mk.getObjectId()).addObjectType(type);
        }
        return builder.build();
    }

    /**
     * @return the keys packed by {@link #toMksProto}, in their order
     */
    public static List<ModelKey> fromMksProto(ModelKeys proto) {
        Preconditions.checkArgument(proto.getObjectIdCount() == proto.getObjectTypeCount(),
                "Object ids and object types differ in number");
        List<ModelKey> modelKeys = new ArrayList<>(proto.getObjectIdCount());
        for (int i = 0; i < proto.getObjectIdCount(); i++) {
            modelKeys.add(new ModelKey(proto.getCustomerId(), proto.getObjectType(i).getNumber(), proto.getObjectId(i)));
        }
        return modelKeys;
    }
}
