/*
 * Base for the distributed firewall events: it holds the cluster and the host a problem concerns,
 * both null until set. Subclasses add their own fields and their own ENTITY_TYPE.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;

/**
 * Event: distributed firewall event.
 */
public class DistributedFirewallEvent extends BaseProblem {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.DistributedFirewallEvent";

    private Reference cluster;
    private Reference host;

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
