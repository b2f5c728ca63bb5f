package com.pelvanix.model.vmware.vcenter;

public class HostIpConfigIpV6AddressConfiguration {
    private String ipV6Address;

    public String getIpV6Address() {
        return ipV6Address;
    }

    public void setIpV6Address(String ipV6Address) {
        this.ipV6Address = ipV6Address;
    }
}
