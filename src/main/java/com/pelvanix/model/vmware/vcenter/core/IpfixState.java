package com.pelvanix.model.vmware.vcenter.core;

public enum IpfixState {
    DISABLED,
    ENABLED;
}
