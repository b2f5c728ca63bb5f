package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.vmware.vcenter.VMKNIC;

public enum PnicAssociationType {
    ACTIVE_PNICS,
    MAC_BASED_ASSOCIATION,
    STANDBY_PNICS,
    VMKNIC;
}
