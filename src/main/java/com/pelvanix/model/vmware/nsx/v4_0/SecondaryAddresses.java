package com.pelvanix.model.vmware.nsx.v4_0;

import java.util.ArrayList;
import java.util.List;

/**
 * The NSX secondary addresses object as the collector sends it, read from JSON.
 */
public class SecondaryAddresses {
    private List<String> ipAddress = new ArrayList<>();

    public List<String> getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(List<String> ipAddress) {
        this.ipAddress = ipAddress;
    }
}
