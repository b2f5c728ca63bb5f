package com.pelvanix.model.vmware.vcenter.core.helper;

public enum VCenterSddcType {
    VMC;
}
