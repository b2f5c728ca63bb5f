package com.pelvanix.model.firewall.core;

import com.pelvanix.model.core.BaseDataEntity;

public class GenericFirewallRuntime extends BaseDataEntity {
    private String vendor;

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }
}
