package com.pelvanix.model.core;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.ModelObjectMapper;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.session.SessionUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Base of the canonical entities kept in the config store. A plain bean: the store writes it as
 * JSON and reads it back into its concrete class. The entity type is not a field; it comes from
 * the class through {@link ModelObjectMapper}.
 */
public abstract class BaseDataEntity implements IEntity {
    private List<AuditLogEntity> auditLogEntities = new ArrayList<>();
    private Set<Reference> groups = new LinkedHashSet<>();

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
    /** Managers other than the collecting one that also know the object. */
    private Set<Reference> associatedManagers = new LinkedHashSet<>();
    /** Object type numbers of the sub-kinds of the object. */
    private Set<Integer> subTypes = new LinkedHashSet<>();
    private PropertyBag propertyBag;
    private Set<ModelKey> children = new LinkedHashSet<>();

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

    @Override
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

    @Override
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
     * @return a copy of the managers the entity is associated with: a caller changes the entity's
     *         set only through {@link #setAssociatedManagers} or {@link #addAssociatedManager}, so that
     *         it can compare its changed copy with the entity's
     */
    public Set<Reference> getAssociatedManagers() {
        return associatedManagers == null ? null : new LinkedHashSet<>(associatedManagers);
    }

    public void setAssociatedManagers(Set<Reference> associatedManagers) {
        this.associatedManagers = associatedManagers;
    }

    public void addAssociatedManager(Reference manager) {
        associatedManagers.add(manager);
    }

    public Set<Integer> getSubTypes() {
        return subTypes;
    }

    public void setSubTypes(Set<Integer> subTypes) {
        this.subTypes = subTypes;
    }

    /**
     * @return the sub-kinds as object types; numbers that name no object type are left out
     */
    @Override
    @JsonIgnore
    public Set<ObjectType> getSubTypesEnum() {
        Set<ObjectType> types = new LinkedHashSet<>();
        for (Integer subType : subTypes) {
            ObjectType type = subType == null ? null : ObjectType.forNumber(subType);
            if (type != null) {
                types.add(type);
            }
        }
        return types;
    }

    /**
     * Sets the sub-kinds of the object, replacing those it had.
     */
    public void setObjectSubTypesEnum(ObjectType... objectSubTypes) {
        Set<Integer> numbers = new LinkedHashSet<>();
        for (ObjectType subType : objectSubTypes) {
            numbers.add(subType.getNumber());
        }
        this.subTypes = numbers;
    }

    @Override
    public PropertyBag getPropertyBag() {
        return propertyBag;
    }

    public void setPropertyBag(PropertyBag propertyBag) {
        this.propertyBag = propertyBag;
    }

    @Override
    public Set<ModelKey> getChildren() {
        return children;
    }

    public void setChildren(Set<ModelKey> children) {
        this.children = children;
    }

    /**
     * @return the entity type registered for this class, e.g.
     *         "com.pelvanix.model.core.CiscoL3SwitchDevice.config"; for a new object of
     *         SessionUtils.getOrCreateObject whose class names none (a runtime group's class), the
     *         entity type of the canonical class of the kind it was made for
     */
    @Override
    @JsonIgnore
    public String getEntityType() {
        ModelKey newObjectKey = modelKey == null ? SessionUtils.getNewObjectKey(this) : null;
        return ModelObjectMapper.getEntityTypeForClass(newObjectKey != null && !ModelObjectMapper.hasEntityType(getClass())
                ? ModelObjectMapper.getClassForId(newObjectKey.getObjectType()) : getClass());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{guid=" + objectGuid + ", mk=" + modelKey + ", name=" + name + "}";
    }

    /** Sets the groups (folders, security groups) the object belongs to. */
    public void setGroups(Set<Reference> groups) {
        this.groups = groups;
    }

    /** @return who created and last modified the object, and when, as its manager reports it */
    public List<AuditLogEntity> getAuditLogEntities() {
        return auditLogEntities;
    }

    public void setAuditLogEntities(List<AuditLogEntity> auditLogEntities) {
        this.auditLogEntities = auditLogEntities;
    }
}
