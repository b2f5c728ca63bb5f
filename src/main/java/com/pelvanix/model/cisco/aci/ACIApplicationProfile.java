package com.pelvanix.model.cisco.aci;

public class ACIApplicationProfile extends ACIBase {
    private String epgs;
    private String name;
    private String tenant;

    public String getEpgs() {
        return epgs;
    }

    public void setEpgs(String epgs) {
        this.epgs = epgs;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTenant() {
        return tenant;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }
}
