package com.pelvanix.model.veriflow.core;

import com.pelvanix.model.cisco.aci.ACIReference;

/**
 * A path-verification object as the collector sends it (read from JSON).
 */
public class AclEntry {
    private ACIReference context;
    private String destinationIpObjectGroupName;
    private String sourceIpObjectGroupName;

    public ACIReference getContext() {
        return context;
    }

    public void setContext(ACIReference context) {
        this.context = context;
    }

    public String getDestinationIpObjectGroupName() {
        return destinationIpObjectGroupName;
    }

    public void setDestinationIpObjectGroupName(String destinationIpObjectGroupName) {
        this.destinationIpObjectGroupName = destinationIpObjectGroupName;
    }

    public String getSourceIpObjectGroupName() {
        return sourceIpObjectGroupName;
    }

    public void setSourceIpObjectGroupName(String sourceIpObjectGroupName) {
        this.sourceIpObjectGroupName = sourceIpObjectGroupName;
    }
}
