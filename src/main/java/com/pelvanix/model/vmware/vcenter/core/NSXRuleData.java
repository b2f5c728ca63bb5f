/*
 * Extends the base firewall rule with NSX fields: the applied-to targets, a flag for an any
 * applied-to, the direction, the packet type and logging. Each field is set on its own; nothing
 * here keeps anyAppliedTo in step with the appliedTo set.
 */
package com.pelvanix.model.vmware.vcenter.core;

import java.util.HashSet;
import java.util.Set;

/**
 * The canonical nsx rule data as the programs store it in the config store.
 */
public class NSXRuleData extends BaseFirewallRule {
    /**
     * Separate from the appliedTo set; callers decide it, e.g. with NSXRuleAppliedTo.isAny, which
     * treats null or "any" in any case as any.
     */
    private boolean anyAppliedTo;
    private Set<NSXRuleAppliedTo> appliedTo = new HashSet<>();
    /**
     * Null until set; FirewallDirection.getDirection maps vendor text such as "inout" to INOUT and
     * throws on text it does not know.
     */
    private FirewallDirection direction;
    private boolean loggingEnabled;
    private FirewallPacketType packetType;

    public boolean isAnyAppliedTo() {
        return anyAppliedTo;
    }

    public void setAnyAppliedTo(boolean anyAppliedTo) {
        this.anyAppliedTo = anyAppliedTo;
    }

    public Set<NSXRuleAppliedTo> getAppliedTo() {
        return appliedTo;
    }

    public void setAppliedTo(Set<NSXRuleAppliedTo> appliedTo) {
        this.appliedTo = appliedTo;
    }

    public FirewallDirection getDirection() {
        return direction;
    }

    public void setDirection(FirewallDirection direction) {
        this.direction = direction;
    }

    public FirewallPacketType getPacketType() {
        return packetType;
    }

    public void setPacketType(FirewallPacketType packetType) {
        this.packetType = packetType;
    }

    /** @return whether the rule logs the packets it matches */
    public boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public void setLoggingEnabled(boolean loggingEnabled) {
        this.loggingEnabled = loggingEnabled;
    }
}
