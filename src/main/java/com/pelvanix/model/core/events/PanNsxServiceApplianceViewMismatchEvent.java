package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;

/**
 * Event: pan nsx service appliance view mismatch event.
 */
public class PanNsxServiceApplianceViewMismatchEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.PanNsxServiceApplianceViewMismatchEvent";
    private String serviceAppliances;
    private Reference host;

    private Reference cluster;
    private Reference nsxFabricAgent;
    private Reference nsxManager;
    private Reference panDevice;

    public Reference getCluster() {
        return cluster;
    }

    public void setCluster(Reference cluster) {
        this.cluster = cluster;
    }

    public Reference getNsxFabricAgent() {
        return nsxFabricAgent;
    }

    public void setNsxFabricAgent(Reference nsxFabricAgent) {
        this.nsxFabricAgent = nsxFabricAgent;
    }

    public Reference getNsxManager() {
        return nsxManager;
    }

    public void setNsxManager(Reference nsxManager) {
        this.nsxManager = nsxManager;
    }

    public Reference getPanDevice() {
        return panDevice;
    }

    public void setPanDevice(Reference panDevice) {
        this.panDevice = panDevice;
    }

    public Reference getHost() {
        return host;
    }

    public void setHost(Reference host) {
        this.host = host;
    }

    public String getServiceAppliances() {
        return serviceAppliances;
    }

    public void setServiceAppliances(String serviceAppliances) {
        this.serviceAppliances = serviceAppliances;
    }
}
