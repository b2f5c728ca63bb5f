/*
 * Holds a Panorama security zone as the references of its interfaces and of a virtual system.
 */
package com.pelvanix.model.pan.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * A canonical Palo Alto Networks (Panorama) object of the config store.
 */
public class PANSecurityZone extends BaseDataEntity {
    /**
     * Starts empty, not null; the getter returns the live set, and the setter may store null.
     */
    private Set<Reference> interfaces = new HashSet<>();
    private Reference virtualSystem;

    public Set<Reference> getInterfaces() {
        return interfaces;
    }

    public void setInterfaces(Set<Reference> interfaces) {
        this.interfaces = interfaces;
    }

    public Reference getVirtualSystem() {
        return virtualSystem;
    }

    public void setVirtualSystem(Reference virtualSystem) {
        this.virtualSystem = virtualSystem;
    }
}
