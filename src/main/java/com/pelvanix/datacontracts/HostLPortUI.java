package com.pelvanix.datacontracts;

/**
 * A logical port on a host in a topology, with the host and either the L2 network or the
 * logical port it stands for.
 */
public class HostLPortUI extends PelvanixBaseUiObject {

    private ReferenceUI host;
    private ReferenceUI logicalPort;
    private ReferenceUI layer2Network;

    public ReferenceUI getHost() {
        return host;
    }

    public void setHost(ReferenceUI host) {
        this.host = host;
    }

    public ReferenceUI getLogicalPort() {
        return logicalPort;
    }

    public void setLogicalPort(ReferenceUI logicalPort) {
        this.logicalPort = logicalPort;
    }

    public ReferenceUI getLayer2Network() {
        return layer2Network;
    }

    public void setLayer2Network(ReferenceUI layer2Network) {
        this.layer2Network = layer2Network;
    }

}
