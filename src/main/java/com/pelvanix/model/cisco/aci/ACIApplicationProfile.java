package com.pelvanix.model.cisco.aci;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A Cisco ACI object as the collector sends it (read from JSON).
 */
public class ACIApplicationProfile extends ACIBase {
    private Collection<ACIReference> epgs = new ArrayList<>();
    private ACIReference tenant;

    public Collection<ACIReference> getEpgs() {
        return epgs;
    }

    public void setEpgs(Collection<ACIReference> epgs) {
        this.epgs = epgs;
    }

    public ACIReference getTenant() {
        return tenant;
    }

    public void setTenant(ACIReference tenant) {
        this.tenant = tenant;
    }
}
