/*
 * Records, for one virtual machine, whether it sits behind a firewall and an optional
 * VMFirewallRuntimeInfo. The boolean defaults to false and the info object stays null until set.
 */
package com.pelvanix.model.core;

/**
 * Entity: virtual machine runtime.
 */
public class VirtualMachineRuntime extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.VirtualMachineRuntime.config";

    private boolean behindFirewall;
    private VMFirewallRuntimeInfo firewallInfo;

    public boolean isBehindFirewall() {
        return behindFirewall;
    }

    public void setBehindFirewall(boolean behindFirewall) {
        this.behindFirewall = behindFirewall;
    }

    public VMFirewallRuntimeInfo getFirewallInfo() {
        return firewallInfo;
    }

    public void setFirewallInfo(VMFirewallRuntimeInfo firewallInfo) {
        this.firewallInfo = firewallInfo;
    }
}
