package com.pelvanix.model.core;

/**
 * The runtime state of a firewall: the versions its hosts and clusters run.
 */
public class FirewallRuntime extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.FirewallRuntime.config";
}
