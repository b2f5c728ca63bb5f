package com.pelvanix.model.core;

/**
 * A datastore of a vCenter.
 */
public class Datastore extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.Datastore.config";
}
