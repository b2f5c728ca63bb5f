/*
 * Carries a host's firewall and control-plane runtime values: one firewall runtime reference and
 * its HostFirewallState, a sync status, a set of NetworkControlPlane values, and a set of
 * associated firewall runtime references that the add and remove helpers edit. Values are stored
 * as given, with no cross-checks.
 */
package com.pelvanix.model.core;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: host runtime.
 */
public class HostRuntime extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.HostRuntime.config";

    /**
     * Starts as an empty LinkedHashSet, so a duplicate add is ignored and iteration follows
     * insertion order.
     */
    private Set<Reference> associatedFirewallRuntimes = new LinkedHashSet<>();
    private ControlPlaneSyncStatus controlPlaneSyncStatus;
    private Reference firewallRuntime;
    /**
     * Null until set, and no link is kept between this state and firewallRuntime.
     */
    private HostFirewallState firewallState;
    private Set<NetworkControlPlane> networkControlPlane = new LinkedHashSet<>();

    public Set<Reference> getAssociatedFirewallRuntimes() {
        return associatedFirewallRuntimes;
    }

    public void setAssociatedFirewallRuntimes(Set<Reference> associatedFirewallRuntimes) {
        // Stores the caller's set itself. After a null argument, both helpers throw
        // NullPointerException because they call methods on the getter's result.
        this.associatedFirewallRuntimes = associatedFirewallRuntimes;
    }

    public ControlPlaneSyncStatus getControlPlaneSyncStatus() {
        return controlPlaneSyncStatus;
    }

    public void setControlPlaneSyncStatus(ControlPlaneSyncStatus controlPlaneSyncStatus) {
        this.controlPlaneSyncStatus = controlPlaneSyncStatus;
    }

    public Reference getFirewallRuntime() {
        return firewallRuntime;
    }

    public void setFirewallRuntime(Reference firewallRuntime) {
        this.firewallRuntime = firewallRuntime;
    }

    public HostFirewallState getFirewallState() {
        return firewallState;
    }

    public void setFirewallState(HostFirewallState firewallState) {
        this.firewallState = firewallState;
    }

    public Set<NetworkControlPlane> getNetworkControlPlane() {
        return networkControlPlane;
    }

    public void setNetworkControlPlane(Set<NetworkControlPlane> networkControlPlane) {
        this.networkControlPlane = networkControlPlane;
    }

    public void addAssociatedFirewallRuntime(Reference value) {
        getAssociatedFirewallRuntimes().add(value);
    }

    /**
     * @return true if the value was there
     */
    public boolean removeAssociatedFirewallRuntime(Reference value) {
        return getAssociatedFirewallRuntimes().remove(value);
    }
}
