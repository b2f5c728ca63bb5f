package com.pelvanix.model.core;

/**
 * A domain within which network address translation maps addresses the same way.
 */
public class NatDomain extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.NatDomain.config";
}
