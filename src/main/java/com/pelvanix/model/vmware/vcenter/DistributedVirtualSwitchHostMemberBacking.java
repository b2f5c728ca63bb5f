package com.pelvanix.model.vmware.vcenter;

public class DistributedVirtualSwitchHostMemberBacking {
}
