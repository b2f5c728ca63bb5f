package com.pelvanix.model.vmware.nsx.v4_0;

public class Appliances {
    private Appliance appliance;

    public Appliance getAppliance() {
        return appliance;
    }

    public void setAppliance(Appliance appliance) {
        this.appliance = appliance;
    }
}
