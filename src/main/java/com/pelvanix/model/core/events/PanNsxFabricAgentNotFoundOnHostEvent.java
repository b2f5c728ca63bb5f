/*
 * Event holding three references (a cluster, a host and a manager), each a plain property that
 * starts null and is read back exactly as set.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;

/**
 * Event: pan nsx fabric agent not found on host event.
 */
public class PanNsxFabricAgentNotFoundOnHostEvent extends BaseEvent {
    /**
     * Fixed type identifier written as a literal, so renaming the class leaves it unchanged.
     */
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.PanNsxFabricAgentNotFoundOnHostEvent";

    private Reference cluster;
    private Reference host;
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

    public Reference getPanManager() {
        return panManager;
    }

    public void setPanManager(Reference panManager) {
        this.panManager = panManager;
    }
}
