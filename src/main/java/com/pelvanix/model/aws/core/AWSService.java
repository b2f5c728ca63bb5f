package com.pelvanix.model.aws.core;

import com.pelvanix.model.firewall.core.GenericFirewallServiceData;

/**
 * A canonical AWS object of the config store.
 */
public class AWSService extends GenericFirewallServiceData {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.AWSService.config";
}
