package com.pelvanix.model.core;

/**
 * The NAT of an IP in one VRF: the VRF, the layer 3 domain above it, and the device doing the NAT.
 */
public class VrfNatInfo {
    private Reference vrf;
    private Reference device;
    private Reference layer3Domain;

    public VrfNatInfo() {
    }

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
