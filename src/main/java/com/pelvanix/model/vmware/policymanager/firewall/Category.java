package com.pelvanix.model.vmware.policymanager.firewall;

/**
 * The category values the programs name.
 */
public enum Category {
    ;
}
