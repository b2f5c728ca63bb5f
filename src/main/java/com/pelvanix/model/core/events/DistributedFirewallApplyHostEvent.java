package com.pelvanix.model.core.events;

import com.pelvanix.model.protobufs.ObjectType;

/**
 * Event: distributed firewall apply host event.
 */
public class DistributedFirewallApplyHostEvent extends DistributedFirewallEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.DistributedFirewallApplyHostEvent";

    public DistributedFirewallApplyHostEvent() {
    }

    /** An event of the given kind; its entity type names that kind. */
    public DistributedFirewallApplyHostEvent(ObjectType objectType) {
        setEntityType(objectType);
    }
}
