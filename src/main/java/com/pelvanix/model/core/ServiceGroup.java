package com.pelvanix.model.core;

/**
 * A group of firewall services.
 */
public class ServiceGroup extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.ServiceGroup.config";
}
