package com.pelvanix.model.core;

/**
 * A vrf nat info, as part of the model.
 */
public class VrfNatInfo {
    private Reference device;
    private Reference layer3Domain;

    public Reference getDevice() {
        return device;
    }

    public void setDevice(Reference device) {
        this.device = device;
    }

    public Reference getLayer3Domain() {
        return layer3Domain;
    }

    public void setLayer3Domain(Reference layer3Domain) {
        this.layer3Domain = layer3Domain;
    }
}
