package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.vmware.nsx.v4_0.VshieldAppConfigurationEntity;
import com.pelvanix.model.vmware.vcenter.core.FirewallExclusion;

/**
 * What a store program receives: the VshieldAppConfigurationEntity payload of an SDM, parsed into its vendor object, and
 * the FirewallExclusion built from it.
 */
public class FirewallStandardExclusionEntity extends BaseNsxEntity<VshieldAppConfigurationEntity, FirewallExclusion> {
}
