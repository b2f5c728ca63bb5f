package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.IpV4Address;
import com.pelvanix.model.core.NetworkInterfaceType;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VirtualPort;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The canonical vnic as the programs store it in the config store.
 */
public class Vnic extends VirtualNic {
    private List<String> associatedL2Networks = new ArrayList<>();
    private Set<Reference> associatedManagers = new HashSet<>();
    private boolean connected;
    private Reference epg;
    private Reference fwTransEntity;
    private Reference goTransEntity;
    private String guestInterfaceName;
    private IpV4Address iPv4Address;
    private Set<IpV4Address> iPv4Addresses = new HashSet<>();
    private Integer ifIndex;
    private String interfaceName;
    private Set<IpAddress> ipAddresses = new HashSet<>();
    private Reference lp;
    private String lportAttachmentId;
    private String nicId;
    private String operationalStatus;
    private Reference pathsAnchorEntity;
    private String physicalAddress;
    private Reference virtualMachine;
    private VirtualPort virtualPort;
    private NetworkInterfaceType ifType;

    public List<String> getAssociatedL2Networks() {
        return associatedL2Networks;
    }

    public void setAssociatedL2Networks(List<String> associatedL2Networks) {
        this.associatedL2Networks = associatedL2Networks;
    }

    public Set<Reference> getAssociatedManagers() {
        return associatedManagers;
    }

    public void setAssociatedManagers(Set<Reference> associatedManagers) {
        this.associatedManagers = associatedManagers;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public Reference getEpg() {
        return epg;
    }

    public void setEpg(Reference epg) {
        this.epg = epg;
    }

    public Reference getFwTransEntity() {
        return fwTransEntity;
    }

    public void setFwTransEntity(Reference fwTransEntity) {
        this.fwTransEntity = fwTransEntity;
    }

    public Reference getGoTransEntity() {
        return goTransEntity;
    }

    public void setGoTransEntity(Reference goTransEntity) {
        this.goTransEntity = goTransEntity;
    }

    public String getGuestInterfaceName() {
        return guestInterfaceName;
    }

    public void setGuestInterfaceName(String guestInterfaceName) {
        this.guestInterfaceName = guestInterfaceName;
    }

    public IpV4Address getIPv4Address() {
        return iPv4Address;
    }

    public void setIPv4Address(IpV4Address iPv4Address) {
        this.iPv4Address = iPv4Address;
    }

    public Set<IpV4Address> getIPv4Addresses() {
        return iPv4Addresses;
    }

    public void setIPv4Addresses(Set<IpV4Address> iPv4Addresses) {
        this.iPv4Addresses = iPv4Addresses;
    }

    public Integer getIfIndex() {
        return ifIndex;
    }

    public void setIfIndex(Integer ifIndex) {
        this.ifIndex = ifIndex;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public Set<IpAddress> getIpAddresses() {
        return ipAddresses;
    }

    public void setIpAddresses(Set<IpAddress> ipAddresses) {
        this.ipAddresses = ipAddresses;
    }

    public Reference getLp() {
        return lp;
    }

    public void setLp(Reference lp) {
        this.lp = lp;
    }

    public String getLportAttachmentId() {
        return lportAttachmentId;
    }

    public void setLportAttachmentId(String lportAttachmentId) {
        this.lportAttachmentId = lportAttachmentId;
    }

    public String getNicId() {
        return nicId;
    }

    public void setNicId(String nicId) {
        this.nicId = nicId;
    }

    public String getOperationalStatus() {
        return operationalStatus;
    }

    public void setOperationalStatus(String operationalStatus) {
        this.operationalStatus = operationalStatus;
    }

    public Reference getPathsAnchorEntity() {
        return pathsAnchorEntity;
    }

    public void setPathsAnchorEntity(Reference pathsAnchorEntity) {
        this.pathsAnchorEntity = pathsAnchorEntity;
    }

    public String getPhysicalAddress() {
        return physicalAddress;
    }

    public void setPhysicalAddress(String physicalAddress) {
        this.physicalAddress = physicalAddress;
    }

    public Reference getVirtualMachine() {
        return virtualMachine;
    }

    public void setVirtualMachine(Reference virtualMachine) {
        this.virtualMachine = virtualMachine;
    }

    public VirtualPort getVirtualPort() {
        return virtualPort;
    }

    public void setVirtualPort(VirtualPort virtualPort) {
        this.virtualPort = virtualPort;
    }

    public void addAssociatedL2Network(String value) {
        if (!getAssociatedL2Networks().contains(value)) {
            getAssociatedL2Networks().add(value);
        }
    }

    public boolean removeIpAddress(IpAddress value) {
        return getIpAddresses().remove(value);
    }

    public NetworkInterfaceType getIfType() {
        return ifType;
    }

    public void setIfType(NetworkInterfaceType ifType) {
        this.ifType = ifType;
    }
}
