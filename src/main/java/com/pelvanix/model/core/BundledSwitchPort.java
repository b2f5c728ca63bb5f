/*
 * A switch port made of member ports split into active and passive sets, each filled through its
 * add method or replaced whole by its setter.
 */
package com.pelvanix.model.core;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: bundled switch port.
 */
public class BundledSwitchPort extends SwitchPort {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.BundledSwitchPort.config";

    /**
     * Both sets start empty and keep insertion order; a reference added twice is kept once.
     */
    private Set<Reference> activePorts = new LinkedHashSet<>();
    private Set<Reference> passivePorts = new LinkedHashSet<>();

    public Set<Reference> getActivePorts() {
        return activePorts;
    }

    public void setActivePorts(Set<Reference> activePorts) {
        this.activePorts = activePorts;
    }

    public Set<Reference> getPassivePorts() {
        return passivePorts;
    }

    public void setPassivePorts(Set<Reference> passivePorts) {
        this.passivePorts = passivePorts;
    }

    /**
     * Adds to whatever set the getter returns, so after setActivePorts it adds to the set the
     * caller passed in.
     */
    public void addActivePort(Reference value) {
        getActivePorts().add(value);
    }

    public void addPassivePort(Reference value) {
        getPassivePorts().add(value);
    }
}
