package com.pelvanix.model.cloud.core;

import com.pelvanix.model.firewall.core.GenericFirewallServiceData;

public class CloudService extends GenericFirewallServiceData {
}
