package com.pelvanix.model.pan.core;

import com.pelvanix.model.core.Reference;
import com.pelvanix.model.firewall.core.GenericFirewallServiceData;

/**
 * A canonical Palo Alto Networks (Panorama) object of the config store.
 */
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

    /**
     * Clears the data the store program fills from the vendor snapshot (every field of this class;
     * the identity of the entity stays), so that a reused stored object keeps nothing stale.
     */
    public void resetPrimaryData() {
        description = null;
        location = null;
    }
}
