package com.pelvanix.model.core;

/**
 * Entity: host disk link.
 */
public class HostDiskLink extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.HostDiskLink.config";
}
