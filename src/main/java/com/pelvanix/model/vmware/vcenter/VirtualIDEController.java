package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter virtual ide controller object as the collector sends it, read from JSON.
 */
public class VirtualIDEController extends VirtualDevice {
    private Integer busNumber;

    public Integer getBusNumber() {
        return busNumber;
    }

    public void setBusNumber(Integer busNumber) {
        this.busNumber = busNumber;
    }
}
