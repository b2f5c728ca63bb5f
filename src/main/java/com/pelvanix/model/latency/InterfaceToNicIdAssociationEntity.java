package com.pelvanix.model.latency;

public class InterfaceToNicIdAssociationEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.InterfaceToNicIdAssociationEntity.config";
}
