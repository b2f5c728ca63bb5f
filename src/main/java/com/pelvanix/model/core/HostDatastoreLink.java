package com.pelvanix.model.core;

/**
 * Entity: host datastore link.
 */
public class HostDatastoreLink extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.HostDatastoreLink.config";
}
