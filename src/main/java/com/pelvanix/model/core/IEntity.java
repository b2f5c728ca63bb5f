package com.pelvanix.model.core;

import com.pelvanix.model.core.system.ModelKey;

/**
 * An object of the model that can be stored: it has a guid, and once stored a model key.
 */
public interface IEntity {

    String getObjectGuid();

    void setObjectGuid(String objectGuid);

    /**
     * @return the model key, or null while the entity has not been given an id yet
     */
    ModelKey getModelKey();

    void setModelKey(ModelKey modelKey);

    /**
     * @return the entity type string, e.g. "com.pelvanix.model.core.CiscoL3SwitchDevice.config"
     */
    String getEntityType();

    String getName();

    void setName(String name);
}
