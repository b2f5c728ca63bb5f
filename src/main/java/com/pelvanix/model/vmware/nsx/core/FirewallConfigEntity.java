package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.vmware.nsx.v4_0.FirewallConfigurationEntity;
import com.pelvanix.model.vmware.vcenter.core.FirewallConfigData;

public class FirewallConfigEntity extends BaseNsxEntity<FirewallConfigurationEntity, FirewallConfigData> {
}
