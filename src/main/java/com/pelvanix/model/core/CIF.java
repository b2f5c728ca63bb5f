package com.pelvanix.model.core;

/**
 * Entity: cif.
 */
public class CIF extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.CIF.config";
    private boolean connectedTo;
    private String iPv4Address;
    private Reference lp;
    private long vlanTag;

    public boolean getConnectedTo() {
        return connectedTo;
    }

    public void setConnectedTo(boolean connectedTo) {
        this.connectedTo = connectedTo;
    }

    public String getIPv4Address() {
        return iPv4Address;
    }

    public void setIPv4Address(String iPv4Address) {
        this.iPv4Address = iPv4Address;
    }

    public Reference getLp() {
        return lp;
    }

    public void setLp(Reference lp) {
        this.lp = lp;
    }

    public long getVlanTag() {
        return vlanTag;
    }

    public void setVlanTag(long vlanTag) {
        this.vlanTag = vlanTag;
    }
}
