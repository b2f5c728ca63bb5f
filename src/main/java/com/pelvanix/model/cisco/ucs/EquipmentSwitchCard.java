package com.pelvanix.model.cisco.ucs;

/**
 * A Cisco UCS object as the collector sends it (read from JSON).
 */
public class EquipmentSwitchCard {
    private String state;
    private String vendor;

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }
}
