package com.pelvanix.model.cloud.core;

import com.pelvanix.model.core.IPSet;

/**
 * A canonical public-cloud IP set of the config store: the addresses a cloud firewall rule
 * matches on one side.
 */
public class CloudIPSet extends IPSet {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.CloudIPSet.config";
}
