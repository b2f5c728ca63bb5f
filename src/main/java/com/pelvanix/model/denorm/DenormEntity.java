package com.pelvanix.model.denorm;

import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.system.ModelKey;

/**
 * An object stored under the denorm property group: a denormalized message (a ...DO of package
 * model.denormalized) in its serialized form, with the object's key, guid and name. Readers parse
 * the message with the DO class of the object type.
 */
public class DenormEntity implements IEntity {
    private ModelKey modelKey;
    private String objectGuid;
    private String name;
    private String entityType;
    private byte[] message;

    public DenormEntity() {
    }

    public DenormEntity(ModelKey modelKey, String name, byte[] message) {
        this.modelKey = modelKey;
        this.name = name;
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
    public String getObjectGuid() {
        return objectGuid;
    }

    @Override
    public void setObjectGuid(String objectGuid) {
        this.objectGuid = objectGuid;
    }

    @Override
    public ModelKey getModelKey() {
        return modelKey;
    }

    @Override
    public void setModelKey(ModelKey modelKey) {
        this.modelKey = modelKey;
    }

    @Override
    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }
}
