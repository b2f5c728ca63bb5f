package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter virtual scsi controller object as the collector sends it, read from JSON.
 */
public class VirtualSCSIController extends VirtualDevice {
    private Integer busNumber;

    public Integer getBusNumber() {
        return busNumber;
    }

    public void setBusNumber(Integer busNumber) {
        this.busNumber = busNumber;
    }
}
