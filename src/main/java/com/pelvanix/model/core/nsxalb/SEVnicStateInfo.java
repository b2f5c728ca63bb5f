/*
 * Holds the state of one SE vnic: its interface name, its addresses, a Reference to the vnic, and
 * whether it is a management, enabled and connected interface. It is a plain holder in which every
 * accessor reads or writes one field.
 */
package com.pelvanix.model.core.nsxalb;

import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A SE vnic state info, as part of the model.
 */
public class SEVnicStateInfo {
    private boolean isManagement;
    private boolean isEnabled;
    private boolean isConnected;
    private String interfaceName;
    /**
     * LinkedHashSet keeps addresses in insertion order and drops any equal duplicate. It starts
     * empty, so a vnic with no addresses gives an empty set, not null.
     */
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

    public String getInterfaceName() {
        return interfaceName;
    }

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public boolean isIsConnected() {
        return isConnected;
    }

    public void setIsConnected(boolean isConnected) {
        this.isConnected = isConnected;
    }

    public boolean isIsEnabled() {
        return isEnabled;
    }

    public void setIsEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public boolean isIsManagement() {
        return isManagement;
    }

    public void setIsManagement(boolean isManagement) {
        this.isManagement = isManagement;
    }
}
