package com.pelvanix.model.vmware.policymanager.core.helper;

/**
 * The policy manager sddc type values the programs name.
 */
public enum PolicyManagerSddcType {
    ONPREM,
    VMC;
}
