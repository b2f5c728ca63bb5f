package com.pelvanix.model.pan;

import java.util.ArrayList;
import java.util.List;

/**
 * A Palo Alto Networks (Panorama) object as the collector sends it (read from JSON).
 */
public class PanAddressbase {
    private List<PanAddress> address = new ArrayList<>();
    private List<PanAddressGroup> addressGroups = new ArrayList<>();

    public List<PanAddress> getAddress() {
        return address;
    }

    public void setAddress(List<PanAddress> address) {
        this.address = address;
    }

    public List<PanAddressGroup> getAddressGroups() {
        return addressGroups;
    }

    public void setAddressGroups(List<PanAddressGroup> addressGroups) {
        this.addressGroups = addressGroups;
    }
}
