package com.pelvanix.model.vmware.vcenter;

import com.pelvanix.model.vmware.vcenter.core.DVSwitchManagedEntity;

/**
 * The vCenter distributed virtual switch object as the collector sends it, read from JSON.
 */
public class DistributedVirtualSwitch extends DVSwitchManagedEntity {
}
