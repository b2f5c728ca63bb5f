package com.pelvanix.model.core;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.ModelObjectMapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the canonical entities kept in the config store. A plain bean: the store writes it as
 * JSON and reads it back into its concrete class. The entity type is not a field; it comes from
 * the class through {@link ModelObjectMapper}.
 */
public abstract class BaseDataEntity implements IEntity {

    private String objectGuid;
    private ModelKey modelKey;
    private String name;
    /** Id of the object at its vendor, e.g. an AWS resource id. */
    private String vendorId;
    /** Id the object is known by as an asset, e.g. a serial number or cloud resource id. */
    private String assetIdentifier;
    /** The manager (vCenter, cloud account, ...) the object was collected from. */
    private Reference manager;
    private List<GenericTag> tags = new ArrayList<>();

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
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    public String getVendorId() {
        return vendorId;
    }

    public void setVendorId(String vendorId) {
        this.vendorId = vendorId;
    }

    public String getAssetIdentifier() {
        return assetIdentifier;
    }

    public void setAssetIdentifier(String assetIdentifier) {
        this.assetIdentifier = assetIdentifier;
    }

    public Reference getManager() {
        return manager;
    }

    public void setManager(Reference manager) {
        this.manager = manager;
    }

    public List<GenericTag> getTags() {
        return tags;
    }

    public void setTags(List<GenericTag> tags) {
        this.tags = tags;
    }

    /**
     * @return the entity type registered for this class, e.g.
     *         "com.pelvanix.model.core.CiscoL3SwitchDevice.config"
     */
    @Override
    @JsonIgnore
    public String getEntityType() {
        return ModelObjectMapper.getEntityTypeForClass(getClass());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{guid=" + objectGuid + ", mk=" + modelKey + ", name=" + name + "}";
    }
}
