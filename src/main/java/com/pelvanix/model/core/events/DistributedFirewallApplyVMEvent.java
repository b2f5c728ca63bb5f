/*
 * Carries one virtual machine's distributed firewall apply problem. It adds a vm reference and two
 * ordered reference sets, for layer 2 networks and security groups, to the cluster and host held
 * by DistributedFirewallEvent. Both sets start empty, so a reader gets an empty set rather than
 * null until a setter replaces it with the caller's own set.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.protobufs.ObjectType;

import com.pelvanix.model.core.Reference;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Event: distributed firewall apply VM event.
 */
public class DistributedFirewallApplyVMEvent extends DistributedFirewallEvent {
    /**
     * Hides the parent's ENTITY_TYPE, since static fields are not overridden. The value read
     * therefore depends on the class named in the expression, not on the runtime type.
     */
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.DistributedFirewallApplyVMEvent";

    public DistributedFirewallApplyVMEvent() {
    }

    /** An event of the given kind; its entity type names that kind. */
    public DistributedFirewallApplyVMEvent(ObjectType objectType) {
        setEntityType(objectType);
    }

    private Set<Reference> layer2Networks = new LinkedHashSet<>();
    private Set<Reference> securityGroups = new LinkedHashSet<>();
    private Reference vm;

    public Set<Reference> getLayer2Networks() {
        return layer2Networks;
    }

    public void setLayer2Networks(Set<Reference> layer2Networks) {
        this.layer2Networks = layer2Networks;
    }

    public Set<Reference> getSecurityGroups() {
        return securityGroups;
    }

    public void setSecurityGroups(Set<Reference> securityGroups) {
        this.securityGroups = securityGroups;
    }

    public Reference getVm() {
        return vm;
    }

    public void setVm(Reference vm) {
        this.vm = vm;
    }
}
