/*
 * Event that adds one host reference to the inherited event state; the reference stays null until
 * setHost stores one, and nothing here checks it.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;

/**
 * Event: host with stale firewall rules event.
 */
public class HostWithStaleFirewallRulesEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.HostWithStaleFirewallRulesEvent";

    private Reference host;

    public Reference getHost() {
        return host;
    }

    public void setHost(Reference host) {
        this.host = host;
    }
}
