package com.pelvanix.model.cisco.ucs;

public class EtherSwitchIntFIoPcEp {
    private String epDn;

    public String getEpDn() {
        return epDn;
    }

    public void setEpDn(String epDn) {
        this.epDn = epDn;
    }
}
