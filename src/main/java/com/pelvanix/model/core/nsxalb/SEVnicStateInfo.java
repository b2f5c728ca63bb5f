package com.pelvanix.model.core.nsxalb;

import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A SE vnic state info, as part of the model.
 */
public class SEVnicStateInfo {
    private Set<IpAddress> ipAddresses = new LinkedHashSet<>();
    private Reference vnicRef;

    public Set<IpAddress> getIpAddresses() {
        return ipAddresses;
    }

    public void setIpAddresses(Set<IpAddress> ipAddresses) {
        this.ipAddresses = ipAddresses;
    }

    public Reference getVnicRef() {
        return vnicRef;
    }

    public void setVnicRef(Reference vnicRef) {
        this.vnicRef = vnicRef;
    }
}
