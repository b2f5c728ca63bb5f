package com.pelvanix.model.core;

/**
 * A vrf nat info, as part of the model.
 */
public class VrfNatInfo {
    private Reference vrf;
    private Reference device;
    private Reference layer3Domain;

    public VrfNatInfo() {
    }

    /**
     * @param vrf          the VRF whose NAT rules translate the address
     * @param layer3Domain the layer-3 domain of the VRF
     * @param device       the device (e.g. edge VM) that applies the rules
     */
    public VrfNatInfo(Reference vrf, Reference layer3Domain, Reference device) {
        this.vrf = vrf;
        this.layer3Domain = layer3Domain;
        this.device = device;
    }

    public Reference getVrf() {
        return vrf;
    }

    public void setVrf(Reference vrf) {
        this.vrf = vrf;
    }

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
