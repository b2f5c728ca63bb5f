package com.pelvanix.model.firewall.core;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * A canonical firewall manager object of the config store.
 */
public class GenericFirewallData extends BaseDataEntity {
    private String associations;

    public String getAssociations() {
        return associations;
    }

    public void setAssociations(String associations) {
        this.associations = associations;
    }
}
