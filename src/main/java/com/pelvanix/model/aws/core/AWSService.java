package com.pelvanix.model.aws.core;

import com.pelvanix.model.firewall.core.GenericFirewallServiceData;

public class AWSService extends GenericFirewallServiceData {
}
