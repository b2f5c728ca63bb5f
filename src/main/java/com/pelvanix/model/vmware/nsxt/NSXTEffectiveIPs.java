package com.pelvanix.model.vmware.nsxt;

import java.util.ArrayList;
import java.util.List;

/**
 * The NSX-T nsxt effective i ps object as the collector sends it, read from JSON.
 */
public class NSXTEffectiveIPs {
    private List<String> ipAddresses = new ArrayList<>();

    public List<String> getIpAddresses() {
        return ipAddresses;
    }

    public void setIpAddresses(List<String> ipAddresses) {
        this.ipAddresses = ipAddresses;
    }
}
