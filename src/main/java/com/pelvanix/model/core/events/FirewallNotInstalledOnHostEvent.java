/*
 * Event naming the single host on which the firewall is not installed. host is null until setHost
 * is called.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;

/**
 * Event: firewall not installed on host event.
 */
public class FirewallNotInstalledOnHostEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.FirewallNotInstalledOnHostEvent";

    private Reference host;

    public Reference getHost() {
        return host;
    }

    public void setHost(Reference host) {
        this.host = host;
    }
}
