/*
 * Plain value object, not a stored entity, describing one control-plane link: a controller with
 * its address and connection status, the dvsName, a layer 2 domain and network, a server, a
 * network id and the vdrPortStatus flag. All fields are independent and set only through their
 * accessors.
 */
package com.pelvanix.model.core;

/**
 * A network control plane, as part of the model.
 */
public class NetworkControlPlane {
    /**
     * The controller is held both as a reference and as controllerIp; the two are set separately
     * and never checked against each other.
     */
    private Reference controller;
    /**
     * Null until set; nothing derives it from the controller reference.
     */
    private ConnectionStatus controllerConnectionStatus;
    private IpAddress controllerIp;
    private String dvsName;
    private Reference layer2ManagementDomain;
    private Reference layer2Network;
    /**
     * Primitive int defaulting to 0, so an unset id reads as 0; vdrPortStatus likewise reads false
     * until set.
     */
    private int networkId;
    private Reference server;
    private boolean vdrPortStatus;

    public Reference getController() {
        return controller;
    }

    public void setController(Reference controller) {
        this.controller = controller;
    }

    public ConnectionStatus getControllerConnectionStatus() {
        return controllerConnectionStatus;
    }

    public void setControllerConnectionStatus(ConnectionStatus controllerConnectionStatus) {
        this.controllerConnectionStatus = controllerConnectionStatus;
    }

    public IpAddress getControllerIp() {
        return controllerIp;
    }

    public void setControllerIp(IpAddress controllerIp) {
        this.controllerIp = controllerIp;
    }

    public String getDvsName() {
        return dvsName;
    }

    public void setDvsName(String dvsName) {
        this.dvsName = dvsName;
    }

    public Reference getLayer2ManagementDomain() {
        return layer2ManagementDomain;
    }

    public void setLayer2ManagementDomain(Reference layer2ManagementDomain) {
        this.layer2ManagementDomain = layer2ManagementDomain;
    }

    public Reference getLayer2Network() {
        return layer2Network;
    }

    public void setLayer2Network(Reference layer2Network) {
        this.layer2Network = layer2Network;
    }

    public int getNetworkId() {
        return networkId;
    }

    public void setNetworkId(int networkId) {
        this.networkId = networkId;
    }

    public Reference getServer() {
        return server;
    }

    public void setServer(Reference server) {
        this.server = server;
    }

    public boolean getVdrPortStatus() {
        return vdrPortStatus;
    }

    public void setVdrPortStatus(boolean vdrPortStatus) {
        this.vdrPortStatus = vdrPortStatus;
    }
}
