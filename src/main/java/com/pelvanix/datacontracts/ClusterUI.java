package com.pelvanix.datacontracts;

/**
 * A compute cluster for the UI, with how many hosts and datastores it has.
 */
public class ClusterUI extends PelvanixBaseUiObject {

    private int numHosts;
    private int numDatastores;

    public int getNumHosts() {
        return numHosts;
    }

    public void setNumHosts(int numHosts) {
        this.numHosts = numHosts;
    }

    public int getNumDatastores() {
        return numDatastores;
    }

    public void setNumDatastores(int numDatastores) {
        this.numDatastores = numDatastores;
    }

}
