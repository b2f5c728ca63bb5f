package com.pelvanix.model.core;

/**
 * Entity: baremetal host.
 */
public class BaremetalHost extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.BaremetalHost.config";
}
