package com.pelvanix.model.pan.core;

import com.pelvanix.model.core.Reference;
import com.pelvanix.model.firewall.core.GenericFirewallServiceData;

public class PANServiceData extends GenericFirewallServiceData {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.PANServiceData.config";
    private String description;
    private Reference location;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Reference getLocation() {
        return location;
    }

    public void setLocation(Reference location) {
        this.location = location;
    }
}
