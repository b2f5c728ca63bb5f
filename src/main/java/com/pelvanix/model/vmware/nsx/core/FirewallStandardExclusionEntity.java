package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.vmware.nsx.v4_0.VshieldAppConfigurationEntity;
import com.pelvanix.model.vmware.vcenter.core.FirewallExclusion;

public class FirewallStandardExclusionEntity extends BaseNsxEntity<VshieldAppConfigurationEntity, FirewallExclusion> {
}
