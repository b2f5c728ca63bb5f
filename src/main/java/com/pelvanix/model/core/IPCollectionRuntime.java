package com.pelvanix.model.core;

/**
 * What a IP collection runtime offers.
 */
public interface IPCollectionRuntime extends IEntity {
    Reference getGoFwRelationshipEntity();

    void setGoFwRelationshipEntity(Reference goFwRelationshipEntity);

    void setManager(Reference value);

    void setVendorId(String value);
}
