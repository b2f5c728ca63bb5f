package com.pelvanix.model.latency;

/**
 * A latency object as the collector sends it (read from JSON).
 */
public class InterfaceToNicIdAssociationEntity extends com.pelvanix.model.core.IdAssociationEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.InterfaceToNicIdAssociationEntity.config";
}
