package com.pelvanix.model.core;

/**
 * A compute cluster of a vCenter.
 */
public class Cluster extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.Cluster.config";
}
