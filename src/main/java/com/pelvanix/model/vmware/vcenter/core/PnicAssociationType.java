package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.vmware.vcenter.VMKNIC;

/**
 * The pnic association type values the programs name.
 */
public enum PnicAssociationType {
    ACTIVE_PNICS,
    MAC_BASED_ASSOCIATION,
    STANDBY_PNICS,
    VMKNIC;
}
