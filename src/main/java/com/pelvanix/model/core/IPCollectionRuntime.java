package com.pelvanix.model.core;

/**
 * What a ipcollection runtime offers.
 */
public interface IPCollectionRuntime extends IEntity {
    Reference getGoFwRelationshipEntity();

    void setGoFwRelationshipEntity(Reference goFwRelationshipEntity);
}
