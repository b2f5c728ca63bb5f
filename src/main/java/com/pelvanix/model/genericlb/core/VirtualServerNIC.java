package com.pelvanix.model.genericlb.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A canonical load-balancer object of the config store.
 */
public class VirtualServerNIC extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.VirtualServerNIC.config";
    private List<IpAddress> ipAddresses = new ArrayList<>();
    private Set<Integer> subTypes = new HashSet<>();
    private Reference vsRef;

    public List<IpAddress> getIpAddresses() {
        return ipAddresses;
    }

    public void setIpAddresses(List<IpAddress> ipAddresses) {
        this.ipAddresses = ipAddresses;
    }

    public Set<Integer> getSubTypes() {
        return subTypes;
    }

    public void setSubTypes(Set<Integer> subTypes) {
        this.subTypes = subTypes;
    }

    public Reference getVsRef() {
        return vsRef;
    }

    public void setVsRef(Reference vsRef) {
        this.vsRef = vsRef;
    }

    public void addIpAddress(IpAddress value) {
        if (ipAddresses == null) {
            ipAddresses = new ArrayList<>();
        }
        ipAddresses.add(value);
    }
}
