package com.pelvanix.model.aws.core;

import com.pelvanix.model.firewall.core.GenericFirewallServiceData;

public class AWSService extends GenericFirewallServiceData {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.AWSService.config";
}
