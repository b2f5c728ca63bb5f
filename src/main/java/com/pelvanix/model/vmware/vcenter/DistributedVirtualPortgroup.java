package com.pelvanix.model.vmware.vcenter;

public class DistributedVirtualPortgroup extends ManagedEntity {
}
