package com.pelvanix.datacontracts;

/**
 * A switch for the UI, with how many ports it has.
 */
public class BaseSwitchUI extends PelvanixBaseUiObject {

    private int numPorts;

    public int getNumPorts() {
        return numPorts;
    }

    public void setNumPorts(int numPorts) {
        this.numPorts = numPorts;
    }

}
