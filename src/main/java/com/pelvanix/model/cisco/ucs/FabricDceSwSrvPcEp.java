package com.pelvanix.model.cisco.ucs;

public class FabricDceSwSrvPcEp {
    private String epDn;

    public String getEpDn() {
        return epDn;
    }

    public void setEpDn(String epDn) {
        this.epDn = epDn;
    }
}
