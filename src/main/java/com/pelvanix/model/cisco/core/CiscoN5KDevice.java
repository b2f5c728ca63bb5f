/*
 * Extends the L3 switch model with two stored links: one Reference to a fabric and a set of
 * References to N2K devices, neither checked against the other.
 */
package com.pelvanix.model.cisco.core;

import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * A canonical physical switch object of the config store.
 */
public class CiscoN5KDevice extends CiscoL3SwitchDevice {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.CiscoN5KDevice.config";
    private Reference fabric;
    /**
     * Starts as an empty set, not null; setN2kDevices stores the caller's set as is, so afterwards
     * it may be null or shared with the caller.
     */
    private Set<Reference> n2kDevices = new HashSet<>();

    public Reference getFabric() {
        return fabric;
    }

    public void setFabric(Reference fabric) {
        this.fabric = fabric;
    }

    public Set<Reference> getN2kDevices() {
        return n2kDevices;
    }

    public void setN2kDevices(Set<Reference> n2kDevices) {
        this.n2kDevices = n2kDevices;
    }
}
