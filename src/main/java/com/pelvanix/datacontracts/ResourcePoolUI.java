package com.pelvanix.datacontracts;

/**
 * A resource pool for the UI, with how many VMs it holds.
 */
public class ResourcePoolUI extends PelvanixBaseUiObject {

    private int numVms;

    public int getNumVms() {
        return numVms;
    }

    public void setNumVms(int numVms) {
        this.numVms = numVms;
    }

}
