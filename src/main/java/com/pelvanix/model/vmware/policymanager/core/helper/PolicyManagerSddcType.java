package com.pelvanix.model.vmware.policymanager.core.helper;

public enum PolicyManagerSddcType {
    ONPREM,
    VMC;
}
