package com.pelvanix.model.core;

/**
 * The runtime of an IP collection as the programs store it (the _runtime group of IP_COLLECTION):
 * the class of the objects they create and cast to {@link IPCollectionRuntime}.
 */
public class IPCollectionRuntimeData extends BaseDataEntity implements IPCollectionRuntime {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.IPCollectionRuntimeData.config";

    private Reference goFwRelationshipEntity;

    @Override
    public Reference getGoFwRelationshipEntity() {
        return goFwRelationshipEntity;
    }

    @Override
    public void setGoFwRelationshipEntity(Reference goFwRelationshipEntity) {
        this.goFwRelationshipEntity = goFwRelationshipEntity;
    }
}
