package com.pelvanix.model.firewall.core;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * The runtime data of a firewall manager object, stored beside its canonical data.
 */
public class GenericFirewallRuntime extends BaseDataEntity {
    private String type;
    private String vendor;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }
}
