package com.pelvanix.model.vmware.vcenter.core;

public interface IDistributedVirtualPortgroup {
}
