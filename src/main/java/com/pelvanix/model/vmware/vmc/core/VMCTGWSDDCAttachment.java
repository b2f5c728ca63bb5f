/*
 * Holds one attachment between a transit gateway and an SDDC: references to both ends and to a
 * route table, the state as text, and the subnets learnt and the subnets advertised successfully.
 * Fields are read and written directly through getters and setters.
 */
package com.pelvanix.model.vmware.vmc.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The canonical vmctgwsddc attachment as the programs store it in the config store.
 */
public class VMCTGWSDDCAttachment extends BaseDataEntity {
    /**
     * Both subnet sets are LinkedHashSets, so they keep the order in which addresses were added
     * and drop repeats.
     */
    private Set<IpAddress> learntSubnets = new LinkedHashSet<>();
    private Reference routeTable;
    private Reference sddc;
    /**
     * Held as a String, not as an SDDCAttachmentState, so any state text is stored as given.
     */
    private String state;
    private Set<IpAddress> successfulAdvertisedSubnets = new LinkedHashSet<>();
    private Reference tgw;

    public Set<IpAddress> getLearntSubnets() {
        return learntSubnets;
    }

    public void setLearntSubnets(Set<IpAddress> learntSubnets) {
        this.learntSubnets = learntSubnets;
    }

    public Reference getRouteTable() {
        return routeTable;
    }

    public void setRouteTable(Reference routeTable) {
        this.routeTable = routeTable;
    }

    public Reference getSddc() {
        return sddc;
    }

    public void setSddc(Reference sddc) {
        this.sddc = sddc;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public Set<IpAddress> getSuccessfulAdvertisedSubnets() {
        return successfulAdvertisedSubnets;
    }

    public void setSuccessfulAdvertisedSubnets(Set<IpAddress> successfulAdvertisedSubnets) {
        this.successfulAdvertisedSubnets = successfulAdvertisedSubnets;
    }

    public Reference getTgw() {
        return tgw;
    }

    public void setTgw(Reference tgw) {
        this.tgw = tgw;
    }
}
