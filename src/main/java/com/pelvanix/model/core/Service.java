package com.pelvanix.model.core;

/**
 * A firewall service (protocol and ports).
 */
public class Service extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.Service.config";
}
