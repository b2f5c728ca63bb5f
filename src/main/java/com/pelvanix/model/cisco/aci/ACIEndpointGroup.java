/*
 * Holds an endpoint group: links to its application profile and bridge domain as ACIReference
 * values, an encapsulation string, and its endpoints embedded as full ACIEndpoint objects rather
 * than references.
 */
package com.pelvanix.model.cisco.aci;

import java.util.ArrayList;
import java.util.List;

/**
 * A Cisco ACI object as the collector sends it (read from JSON).
 */
public class ACIEndpointGroup extends ACIBase {
    private ACIReference appProfile;
    private ACIReference bridgeDomain;
    private String encaps;
    /**
     * Starts as an empty list, and getEndpoints returns that same list, so appending through the
     * getter changes this group.
     */
    private List<ACIEndpoint> endpoints = new ArrayList<>();

    public ACIReference getAppProfile() {
        return appProfile;
    }

    public void setAppProfile(ACIReference appProfile) {
        this.appProfile = appProfile;
    }

    public ACIReference getBridgeDomain() {
        return bridgeDomain;
    }

    public void setBridgeDomain(ACIReference bridgeDomain) {
        this.bridgeDomain = bridgeDomain;
    }

    public String getEncaps() {
        return encaps;
    }

    public void setEncaps(String encaps) {
        this.encaps = encaps;
    }

    public List<ACIEndpoint> getEndpoints() {
        return endpoints;
    }

    public void setEndpoints(List<ACIEndpoint> endpoints) {
        this.endpoints = endpoints;
    }
}
