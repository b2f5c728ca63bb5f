package com.pelvanix.model.cloud.core;

import com.pelvanix.model.firewall.core.GenericFirewallServiceData;

/**
 * A canonical public-cloud object of the config store.
 */
public class CloudService extends GenericFirewallServiceData {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.CloudService.config";
}
