package com.pelvanix.model.core;

/**
 * Entity: universal IP set.
 */
public class UniversalIPSet extends IPSet {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.UniversalIPSet.config";
}
