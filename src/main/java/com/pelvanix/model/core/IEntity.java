package com.pelvanix.model.core;

import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;

import java.util.List;
import java.util.Set;

/**
 * An object of the model that can be stored: it has a guid, and once stored a model key.
 */
public interface IEntity extends IVObject {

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

    /**
     * @param auditLogEntities who created and last modified the object at its manager, and when
     */
    void setAuditLogEntities(List<AuditLogEntity> auditLogEntities);

    /**
     * @return the id of the object at its vendor, e.g. an AWS resource id
     */
    String getVendorId();

    /**
     * @return the manager (vCenter, cloud account, ...) the object was collected from
     */
    Reference getManager();

    /**
     * @return the sub-kinds of the object, e.g. NSXT_TIER1_ROUTER for a logical router
     */
    Set<ObjectType> getSubTypesEnum();

    /**
     * @return the free-form properties of the object
     */
    PropertyBag getPropertyBag();

    /**
     * @return the model keys of the objects this one is the parent of
     */
    Set<ModelKey> getChildren();
}
