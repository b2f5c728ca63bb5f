/*
 * Extends VirtualNic with a VM interface's identity, status and links: the owning VM, its endpoint
 * group, the firewall and grouping-object translation entities, a paths anchor, and the L2
 * networks it is associated with. Most fields are plain properties. Only addAssociatedL2Network
 * has logic: it appends a network when it is not already in the list.
 */
package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.core.OperationalStatus;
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
    /**
     * A List rather than a Set, so association order is kept. Only addAssociatedL2Network keeps
     * duplicates out; setAssociatedL2Networks or direct edits to the list can still add repeats.
     */
    private List<Reference> associatedL2Networks = new ArrayList<>();
    private Reference epg;
    private Reference fwTransEntity;
    private Reference goTransEntity;
    /**
     * Stored beside interfaceName; the two are independent, and neither is derived from the other.
     */
    private String guestInterfaceName;
    /**
     * Boxed, so an unset index reads as null.
     */
    private Integer ifIndex;
    private String interfaceName;
    private String lportAttachmentId;
    private String nicId;
    /**
     * Null until set; no default status is assigned.
     */
    private OperationalStatus operationalStatus;
    private Reference pathsAnchorEntity;
    private Reference virtualMachine;
    /**
     * Held inline as a VirtualPort value, unlike the Reference-typed links around it.
     */
    private VirtualPort virtualPort;
    private NetworkInterfaceType ifType;

    public List<Reference> getAssociatedL2Networks() {
        return associatedL2Networks;
    }

    public void setAssociatedL2Networks(List<Reference> associatedL2Networks) {
        this.associatedL2Networks = associatedL2Networks;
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

    public OperationalStatus getOperationalStatus() {
        return operationalStatus;
    }

    public void setOperationalStatus(OperationalStatus operationalStatus) {
        this.operationalStatus = operationalStatus;
    }

    public Reference getPathsAnchorEntity() {
        return pathsAnchorEntity;
    }

    public void setPathsAnchorEntity(Reference pathsAnchorEntity) {
        this.pathsAnchorEntity = pathsAnchorEntity;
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

    public void addAssociatedL2Network(Reference value) {
        // contains scans the list linearly using Reference equality, so each add takes time
        // proportional to the list size. For example, adding the same network twice leaves one
        // entry, while adding three distinct networks leaves three, in insertion order.
        if (!getAssociatedL2Networks().contains(value)) {
            getAssociatedL2Networks().add(value);
        }
    }

    public NetworkInterfaceType getIfType() {
        return ifType;
    }

    public void setIfType(NetworkInterfaceType ifType) {
        this.ifType = ifType;
    }
}
