package com.pelvanix.model.denorm;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.system.ModelKey;

/**
 * An object stored under the denorm property group: a denormalized message (a ...DO of package
 * model.denormalized) in its serialized form, with the object's key, guid and name. Readers parse
 * the message with the DO class of the object type.
 */
public class DenormEntity extends BaseDataEntity {
    private String entityType;
    private byte[] message;

    public DenormEntity() {
    }

    public DenormEntity(ModelKey modelKey, String name, byte[] message) {
        setModelKey(modelKey);
        setName(name);
        this.message = message;
    }

    /** @return the serialized denormalized message */
    public byte[] getMessage() {
        return message;
    }

    public void setMessage(byte[] message) {
        this.message = message;
    }

    @Override
    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }
}
