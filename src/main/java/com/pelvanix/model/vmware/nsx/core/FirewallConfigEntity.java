package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.vmware.nsx.v4_0.FirewallConfigurationEntity;
import com.pelvanix.model.vmware.vcenter.core.FirewallConfigData;

/**
 * What a store program receives: the FirewallConfigurationEntity payload of an SDM, parsed into its vendor object, and
 * the FirewallConfigData built from it.
 */
public class FirewallConfigEntity extends BaseNsxEntity<FirewallConfigurationEntity, FirewallConfigData> {
}
