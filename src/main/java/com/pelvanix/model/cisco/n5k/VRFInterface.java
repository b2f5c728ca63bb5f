package com.pelvanix.model.cisco.n5k;

/**
 * A Cisco Nexus object as the collector sends it (read from JSON).
 */
public class VRFInterface {
    private String ifName;
    private String vrfName;

    public String getIfName() {
        return ifName;
    }

    public void setIfName(String ifName) {
        this.ifName = ifName;
    }

    public String getVrfName() {
        return vrfName;
    }

    public void setVrfName(String vrfName) {
        this.vrfName = vrfName;
    }
}
