package com.pelvanix.model.vmware.nsx.v4_0;

import java.util.ArrayList;
import java.util.List;

/**
 * The NSX appliances object as the collector sends it, read from JSON.
 */
public class Appliances {
    private List<Appliance> appliance = new ArrayList<>();

    public List<Appliance> getAppliance() {
        return appliance;
    }

    public void setAppliance(List<Appliance> appliance) {
        this.appliance = appliance;
    }
}
