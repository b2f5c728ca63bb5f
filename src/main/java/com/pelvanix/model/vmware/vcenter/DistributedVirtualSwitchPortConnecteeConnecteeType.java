package com.pelvanix.model.vmware.vcenter;

public enum DistributedVirtualSwitchPortConnecteeConnecteeType {
    HOST_VMK_VNIC,
    PNIC,
    VM_VNIC;
}
