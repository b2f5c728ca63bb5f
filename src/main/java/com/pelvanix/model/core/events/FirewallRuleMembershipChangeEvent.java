/*
 * Membership change for a firewall rule that adds two flags, for whether its source is any and
 * whether its destination is any. Both default to false and are set independently of the inherited
 * membership data.
 */
package com.pelvanix.model.core.events;

/**
 * Event: firewall rule membership change event.
 */
public class FirewallRuleMembershipChangeEvent extends MembershipChangeEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.FirewallRuleMembershipChangeEvent";
    private boolean sourceAny;
    private boolean destinationAny;

    public boolean isDestinationAny() {
        return destinationAny;
    }

    public void setDestinationAny(boolean destinationAny) {
        this.destinationAny = destinationAny;
    }

    public boolean isSourceAny() {
        return sourceAny;
    }

    public void setSourceAny(boolean sourceAny) {
        this.sourceAny = sourceAny;
    }
}
