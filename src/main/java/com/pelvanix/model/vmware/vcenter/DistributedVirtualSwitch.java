package com.pelvanix.model.vmware.vcenter;

import com.pelvanix.model.vmware.vcenter.core.DVSwitchManagedEntity;

public class DistributedVirtualSwitch extends DVSwitchManagedEntity {
}
