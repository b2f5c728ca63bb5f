package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;

/**
 * Event: distributed firewall event.
 */
public class DistributedFirewallEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.DistributedFirewallEvent";

    private String bag;
    private Reference cluster;
    private Reference host;

    public String getBag() {
        return bag;
    }

    public void setBag(String bag) {
        this.bag = bag;
    }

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
}
