/*
 * Holds the stored record of one HCX layer-2 extension: paired source and destination references
 * for site, compute and layer-2 network, plus a layer-3 domain, gateway and netmask addresses and
 * a proximity-routing flag. Every field starts null or false and is set one at a time. Nothing
 * checks that both the source and destination halves are filled.
 */
package com.pelvanix.model.hybridity.vmware.hcx;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;

/**
 * The canonical hcx l2 extension as the programs store it in the config store.
 */
public class HcxL2Extension extends BaseDataEntity {
    /**
     * This is the destination side of the stretched network; it pairs with sourceL2Network.
     */
    private Reference destL2Network;
    private Reference destinationCompute;
    private Reference destinationSite;
    /**
     * Gateway and netmask are IpAddress objects, not strings. They are set independently, so one
     * can be present without the other.
     */
    private IpAddress gateway;
    /**
     * Nothing here relates this reference to the gateway and netmask.
     */
    private Reference layer3Domain;
    /**
     * This is a primitive with an is-prefixed getter, unlike the get-prefixed boolean getters of
     * the site and switch port records.
     */
    private boolean proximityRouting;
    private Reference sourceCompute;
    private Reference sourceL2Network;
    private Reference sourceSite;
    private IpAddress netmask;

    public Reference getDestL2Network() {
        return destL2Network;
    }

    public void setDestL2Network(Reference destL2Network) {
        this.destL2Network = destL2Network;
    }

    public Reference getDestinationCompute() {
        return destinationCompute;
    }

    public void setDestinationCompute(Reference destinationCompute) {
        this.destinationCompute = destinationCompute;
    }

    public Reference getDestinationSite() {
        return destinationSite;
    }

    public void setDestinationSite(Reference destinationSite) {
        this.destinationSite = destinationSite;
    }

    public IpAddress getGateway() {
        return gateway;
    }

    public void setGateway(IpAddress gateway) {
        this.gateway = gateway;
    }

    public Reference getLayer3Domain() {
        return layer3Domain;
    }

    public void setLayer3Domain(Reference layer3Domain) {
        this.layer3Domain = layer3Domain;
    }

    public boolean isProximityRouting() {
        return proximityRouting;
    }

    public void setProximityRouting(boolean proximityRouting) {
        this.proximityRouting = proximityRouting;
    }

    public Reference getSourceCompute() {
        return sourceCompute;
    }

    public void setSourceCompute(Reference sourceCompute) {
        this.sourceCompute = sourceCompute;
    }

    public Reference getSourceL2Network() {
        return sourceL2Network;
    }

    public void setSourceL2Network(Reference sourceL2Network) {
        this.sourceL2Network = sourceL2Network;
    }

    public Reference getSourceSite() {
        return sourceSite;
    }

    public void setSourceSite(Reference sourceSite) {
        this.sourceSite = sourceSite;
    }

    public IpAddress getNetmask() {
        return netmask;
    }

    public void setNetmask(IpAddress netmask) {
        this.netmask = netmask;
    }
}
