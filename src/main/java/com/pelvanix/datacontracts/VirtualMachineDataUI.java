package com.pelvanix.datacontracts;

/**
 * A virtual machine for the UI, with the default gateway of its route configuration.
 */
public class VirtualMachineDataUI extends PelvanixBaseUiObject {

    private String defaultGateway;

    public String getDefaultGateway() {
        return defaultGateway;
    }

    public void setDefaultGateway(String defaultGateway) {
        this.defaultGateway = defaultGateway;
    }

}
