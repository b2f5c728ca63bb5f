package com.pelvanix.model.denorm;

import com.google.protobuf.Message;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.system.ModelKey;

/**
 * An object stored under the denorm property group: a denormalized message (a ...DO of package
 * model.denormalized), with the object's key, guid and name. Readers that want the DO class of the
 * object type merge the message into its builder.
 */
public class DenormEntity extends BaseDataEntity {
    private String entityType;
    private Message message;

    public DenormEntity() {
    }

    public DenormEntity(ModelKey modelKey, String name, Message message) {
        setModelKey(modelKey);
        setName(name);
        this.message = message;
    }

    /** @return the denormalized message */
    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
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
