package com.pelvanix.model.cisco.aci;

import java.util.Collection;

public class ACIApplicationProfile extends ACIBase {
    private Collection<ACIReference> epgs;
    private String name;
    private ACIReference tenant;

    public Collection<ACIReference> getEpgs() {
        return epgs;
    }

    public void setEpgs(Collection<ACIReference> epgs) {
        this.epgs = epgs;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ACIReference getTenant() {
        return tenant;
    }

    public void setTenant(ACIReference tenant) {
        this.tenant = tenant;
    }
}
