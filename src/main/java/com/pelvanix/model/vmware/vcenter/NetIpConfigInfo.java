package com.pelvanix.model.vmware.vcenter;

import java.util.ArrayList;
import java.util.List;

public class NetIpConfigInfo {
    private List<NetIpConfigInfoIpAddress> ipAddress = new ArrayList<>();

    public List<NetIpConfigInfoIpAddress> getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(List<NetIpConfigInfoIpAddress> ipAddress) {
        this.ipAddress = ipAddress;
    }
}
