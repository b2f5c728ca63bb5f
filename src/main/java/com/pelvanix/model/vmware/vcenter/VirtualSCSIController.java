package com.pelvanix.model.vmware.vcenter;

public class VirtualSCSIController extends VirtualDevice {
    private int busNumber;

    public int getBusNumber() {
        return busNumber;
    }

    public void setBusNumber(int busNumber) {
        this.busNumber = busNumber;
    }
}
