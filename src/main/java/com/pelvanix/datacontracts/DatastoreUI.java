package com.pelvanix.datacontracts;

/**
 * A datastore for the UI, with how many VMs use it.
 */
public class DatastoreUI extends PelvanixBaseUiObject {

    private int numVms;

    public int getNumVms() {
        return numVms;
    }

    public void setNumVms(int numVms) {
        this.numVms = numVms;
    }

}
