/*
 * A host extending HostData that also holds an insertion-ordered set of references to its NICs.
 * The set starts empty and is replaced by setNics.
 */
package com.pelvanix.model.core;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: physical server.
 */
public class PhysicalServer extends HostData {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.PhysicalServer.config";

    private Set<Reference> nics = new LinkedHashSet<>();

    public Set<Reference> getNics() {
        return nics;
    }

    public void setNics(Set<Reference> nics) {
        this.nics = nics;
    }
}
