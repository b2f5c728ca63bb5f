/*
 * Pairs a host with a layer-2 network and a logical port as three Reference fields behind plain
 * accessors, with no checks between them.
 */
package com.pelvanix.model.core;

/**
 * Entity: host l port.
 */
public class HostLPort extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.HostLPort.config";

    /**
     * All three start null, and setting one never touches the others.
     */
    private Reference host;
    private Reference layer2Network;
    private Reference logicalPort;

    public Reference getHost() {
        return host;
    }

    public void setHost(Reference host) {
        this.host = host;
    }

    public Reference getLayer2Network() {
        return layer2Network;
    }

    public void setLayer2Network(Reference layer2Network) {
        this.layer2Network = layer2Network;
    }

    public Reference getLogicalPort() {
        return logicalPort;
    }

    public void setLogicalPort(Reference logicalPort) {
        this.logicalPort = logicalPort;
    }
}
