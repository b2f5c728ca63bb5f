package com.pelvanix.model.vmware.vcenter.core;

public class DistributedVirtualSwitch extends BaseVcEntity<com.pelvanix.model.vmware.vcenter.DistributedVirtualSwitch, DistributedVirtualSwitchData> {
}
