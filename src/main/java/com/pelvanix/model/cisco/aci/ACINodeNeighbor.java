/*
 * Holds one neighbor entry of a node: the local interface, the remote device and the remote
 * interface, as three strings that stay null until set. It does not extend ACIBase, so it has no
 * id of its own.
 */
package com.pelvanix.model.cisco.aci;

/**
 * A Cisco ACI object as the collector sends it (read from JSON).
 */
public class ACINodeNeighbor {
    private String localInterface;
    private String remoteDevice;
    private String remoteInterface;

    public String getLocalInterface() {
        return localInterface;
    }

    public void setLocalInterface(String localInterface) {
        this.localInterface = localInterface;
    }

    public String getRemoteDevice() {
        return remoteDevice;
    }

    public void setRemoteDevice(String remoteDevice) {
        this.remoteDevice = remoteDevice;
    }

    public String getRemoteInterface() {
        return remoteInterface;
    }

    public void setRemoteInterface(String remoteInterface) {
        this.remoteInterface = remoteInterface;
    }
}
