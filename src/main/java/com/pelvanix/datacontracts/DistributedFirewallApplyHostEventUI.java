package com.pelvanix.datacontracts;

/**
 * Distributed firewall rules failed to apply on a host.
 */
public class DistributedFirewallApplyHostEventUI extends EventBaseUI {

    private SystemEventUI firewallSystemEvent;

    public SystemEventUI getFirewallSystemEvent() {
        return firewallSystemEvent;
    }

    public void setFirewallSystemEvent(SystemEventUI firewallSystemEvent) {
        this.firewallSystemEvent = firewallSystemEvent;
    }

}
