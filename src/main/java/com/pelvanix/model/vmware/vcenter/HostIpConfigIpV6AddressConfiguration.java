package com.pelvanix.model.vmware.vcenter;

import java.util.ArrayList;
import java.util.List;

/**
 * The vCenter host ip config ip v6 address configuration object as the collector sends it, read from JSON.
 */
public class HostIpConfigIpV6AddressConfiguration {
    private List<HostIpConfigIpV6Address> ipV6Address = new ArrayList<>();

    public List<HostIpConfigIpV6Address> getIpV6Address() {
        return ipV6Address;
    }

    public void setIpV6Address(List<HostIpConfigIpV6Address> ipV6Address) {
        this.ipV6Address = ipV6Address;
    }
}
