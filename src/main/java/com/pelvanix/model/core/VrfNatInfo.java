package com.pelvanix.model.core;

/**
 * A vrf nat info, as part of the model.
 */
public class VrfNatInfo {
    private String device;
    private Reference layer3Domain;


    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public Reference getLayer3Domain() {
        return layer3Domain;
    }

    public void setLayer3Domain(Reference layer3Domain) {
        this.layer3Domain = layer3Domain;
    }
}
