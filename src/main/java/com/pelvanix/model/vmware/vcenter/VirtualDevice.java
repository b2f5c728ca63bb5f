package com.pelvanix.model.vmware.vcenter;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * The vCenter virtual device object as the collector sends it, read from JSON. Its "_typeName" names
 * the vendor's device type; a type with no class here (keyboard, video card, ...) is read as a plain device.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "_typeName", defaultImpl = VirtualDevice.class)
@JsonSubTypes({
    @JsonSubTypes.Type(value = VirtualEthernetCard.class, names = {"VirtualEthernetCard", "VirtualE1000",
        "VirtualE1000e", "VirtualPCNet32", "VirtualSriovEthernetCard", "VirtualVmxnet", "VirtualVmxnet2",
        "VirtualVmxnet3", "VirtualVmxnet3Vrdma"}),
    @JsonSubTypes.Type(value = VirtualSCSIController.class, names = {"VirtualSCSIController",
        "ParaVirtualSCSIController", "VirtualBusLogicController", "VirtualLsiLogicController",
        "VirtualLsiLogicSASController"}),
    @JsonSubTypes.Type(VirtualIDEController.class),
    @JsonSubTypes.Type(VirtualDisk.class)})
public class VirtualDevice {
    private Integer key;
    private Integer unitNumber;

    public Integer getKey() {
        return key;
    }

    public void setKey(Integer key) {
        this.key = key;
    }

    public Integer getUnitNumber() {
        return unitNumber;
    }

    public void setUnitNumber(Integer unitNumber) {
        this.unitNumber = unitNumber;
    }
}
