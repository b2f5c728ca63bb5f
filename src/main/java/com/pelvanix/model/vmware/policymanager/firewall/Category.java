package com.pelvanix.model.vmware.policymanager.firewall;

public enum Category {
    ;
}
