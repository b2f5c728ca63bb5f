package com.pelvanix.model.vmware.vcenter;

public class VirtualIDEController extends VirtualDevice {
    private Integer busNumber;

    public Integer getBusNumber() {
        return busNumber;
    }

    public void setBusNumber(Integer busNumber) {
        this.busNumber = busNumber;
    }
}
