package com.pelvanix.datacontracts;

/**
 * A host for the UI, with how many VMs run on it.
 */
public class HostDataUI extends PelvanixBaseUiObject {

    private int numVms;

    public int getNumVms() {
        return numVms;
    }

    public void setNumVms(int numVms) {
        this.numVms = numVms;
    }

}
