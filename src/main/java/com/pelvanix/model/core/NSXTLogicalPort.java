/*
 * Holds an NSX-T logical port: its attachment type and creator, administrative and operational
 * status, and references to what it connects to, its device, layer-2 network, numbered interface,
 * virtual machine and parent VNIC. Every field is a plain value with one getter and setter, null
 * until set.
 */
package com.pelvanix.model.core;

import com.pelvanix.model.vmware.nsxt.core.NSXTEntityCreator;
/**
 * Entity: NSXT logical port.
 */
public class NSXTLogicalPort extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.NSXTLogicalPort.config";
    private Reference parentVNIC;
    private NSXTEntityCreator creator;
    /**
     * Plain string with no fixed set of values here, unlike the two status fields, which are
     * typed.
     */
    private String attachmentType;

    /**
     * Administrative and operational status are stored separately and never derived from each
     * other here; each needs its own setter call.
     */
    private AdministrativeStatus administrativeStatus;
    /**
     * connectedTo, device, layer2Network, numberedInterface and virtualMachine point at other
     * entities only by Reference; a null means no link was recorded, so readers must check before
     * following one.
     */
    private Reference connectedTo;
    private Reference device;
    private Reference layer2Network;
    private Reference numberedInterface;
    private OperationalStatus operationalStatus;
    private Reference virtualMachine;

    public AdministrativeStatus getAdministrativeStatus() {
        return administrativeStatus;
    }

    public void setAdministrativeStatus(AdministrativeStatus administrativeStatus) {
        this.administrativeStatus = administrativeStatus;
    }

    public Reference getConnectedTo() {
        return connectedTo;
    }

    public void setConnectedTo(Reference connectedTo) {
        this.connectedTo = connectedTo;
    }

    public Reference getDevice() {
        return device;
    }

    public void setDevice(Reference device) {
        this.device = device;
    }

    public Reference getLayer2Network() {
        return layer2Network;
    }

    public void setLayer2Network(Reference layer2Network) {
        this.layer2Network = layer2Network;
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

    public Reference getVirtualMachine() {
        return virtualMachine;
    }

    public void setVirtualMachine(Reference virtualMachine) {
        this.virtualMachine = virtualMachine;
    }

    public String getAttachmentType() {
        return attachmentType;
    }

    public void setAttachmentType(String attachmentType) {
        this.attachmentType = attachmentType;
    }

    /**
     * Same NSXTEntityCreator type that NSXTLogicalSwitch uses for its creator, written there fully
     * qualified.
     */
    public NSXTEntityCreator getCreator() {
        return creator;
    }

    public void setCreator(NSXTEntityCreator creator) {
        this.creator = creator;
    }

    public Reference getParentVNIC() {
        return parentVNIC;
    }

    public void setParentVNIC(Reference parentVNIC) {
        this.parentVNIC = parentVNIC;
    }
}
