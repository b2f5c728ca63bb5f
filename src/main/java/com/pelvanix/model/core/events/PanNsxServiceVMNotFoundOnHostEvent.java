/*
 * Event holding five references (cluster, host, fabric agent, device and manager), each a plain
 * getter and setter pair with no link between them.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;

/**
 * Event: pan nsx service VM not found on host event.
 */
public class PanNsxServiceVMNotFoundOnHostEvent extends BaseEvent {
    /**
     * Literal type identifier, not derived from the class name at runtime.
     */
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.PanNsxServiceVMNotFoundOnHostEvent";

    /**
     * All five references default to null, so code that reads them must allow for any one of them
     * being unset.
     */
    private Reference cluster;
    private Reference host;
    private Reference nsxFabricAgent;
    private Reference panDevice;
    private Reference panManager;

    public Reference getCluster() {
        return cluster;
    }

    public void setCluster(Reference cluster) {
        this.cluster = cluster;
    }

    public Reference getHost() {
        return host;
    }

    public void setHost(Reference host) {
        this.host = host;
    }

    public Reference getNsxFabricAgent() {
        return nsxFabricAgent;
    }

    public void setNsxFabricAgent(Reference nsxFabricAgent) {
        this.nsxFabricAgent = nsxFabricAgent;
    }

    public Reference getPanDevice() {
        return panDevice;
    }

    public void setPanDevice(Reference panDevice) {
        this.panDevice = panDevice;
    }

    public Reference getPanManager() {
        return panManager;
    }

    public void setPanManager(Reference panManager) {
        this.panManager = panManager;
    }
}
