package com.pelvanix.model.vmware.nsxt;

import java.util.ArrayList;
import java.util.List;

public class NSXTEffectiveIPs {
    private List<String> ipAddresses = new ArrayList<>();

    public List<String> getIpAddresses() {
        return ipAddresses;
    }

    public void setIpAddresses(List<String> ipAddresses) {
        this.ipAddresses = ipAddresses;
    }
}
