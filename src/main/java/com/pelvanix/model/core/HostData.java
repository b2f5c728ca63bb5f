package com.pelvanix.model.core;

/**
 * A hypervisor host.
 */
public class HostData extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.HostData.config";
}
