package com.pelvanix.model.vmware.vcenter;

import java.util.ArrayList;
import java.util.List;

/**
 * The vCenter net ip config info object as the collector sends it, read from JSON.
 */
public class NetIpConfigInfo {
    private List<NetIpConfigInfoIpAddress> ipAddress = new ArrayList<>();

    public List<NetIpConfigInfoIpAddress> getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(List<NetIpConfigInfoIpAddress> ipAddress) {
        this.ipAddress = ipAddress;
    }
}
