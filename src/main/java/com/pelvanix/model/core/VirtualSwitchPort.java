/*
 * Holds a virtual switch port entity: its device, IP addresses, physical address, operational
 * status and VM name, plus References to a numbered interface and a switch port base. Every member
 * is a plain getter or setter with no checks. The IP address set starts empty as a LinkedHashSet,
 * while the other fields are null until set. Unlike VirtualRouterPort, it also carries an
 * operational status and a VM name.
 */
package com.pelvanix.model.core;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: virtual switch port.
 */
public class VirtualSwitchPort extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.VirtualSwitchPort.config";

    private Reference device;
    /**
     * Keeps insertion order and drops duplicates by IpAddress equality. The setter can replace it
     * with any set, null included.
     */
    private Set<IpAddress> ipAddresses = new LinkedHashSet<>();
    private Reference numberedInterface;
    /**
     * Null until set, which differs from any status value.
     */
    private OperationalStatus operationalStatus;
    private String physicalAddress;
    private Reference switchPortBase;
    /**
     * Stored as its own string, separate from the device reference, and not kept in step with the
     * VM that reference points to.
     */
    private String vmName;

    public Reference getDevice() {
        return device;
    }

    public void setDevice(Reference device) {
        this.device = device;
    }

    public Set<IpAddress> getIpAddresses() {
        return ipAddresses;
    }

    public void setIpAddresses(Set<IpAddress> ipAddresses) {
        this.ipAddresses = ipAddresses;
    }

    public Reference getNumberedInterface() {
        return numberedInterface;
    }

    public void setNumberedInterface(Reference numberedInterface) {
        this.numberedInterface = numberedInterface;
    }

    public OperationalStatus getOperationalStatus() {
        return operationalStatus;
    }

    public void setOperationalStatus(OperationalStatus operationalStatus) {
        this.operationalStatus = operationalStatus;
    }

    public String getPhysicalAddress() {
        return physicalAddress;
    }

    public void setPhysicalAddress(String physicalAddress) {
        this.physicalAddress = physicalAddress;
    }

    public Reference getSwitchPortBase() {
        return switchPortBase;
    }

    public void setSwitchPortBase(Reference switchPortBase) {
        this.switchPortBase = switchPortBase;
    }

    public String getVmName() {
        return vmName;
    }

    public void setVmName(String vmName) {
        this.vmName = vmName;
    }
}
