/*
 * Pairs one source reference with the set of references it points to. The set starts empty and
 * keeps insertion order, so addTo works without calling setTos first.
 */
package com.pelvanix.model.core;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A one to many association, as part of the model.
 */
public class OneToManyAssociation {
    private Reference from;
    /**
     * Duplicates are dropped by Reference equality, which compares only model key and property
     * group. Two references that differ only in name or guid are stored once.
     */
    private Set<Reference> tos = new LinkedHashSet<>();

    public Reference getFrom() {
        return from;
    }

    public void setFrom(Reference from) {
        this.from = from;
    }

    public Set<Reference> getTos() {
        return tos;
    }

    public void setTos(Set<Reference> tos) {
        this.tos = tos;
    }

    public void addTo(Reference value) {
        // Adds to whatever set setTos last installed, so a set handed to setTos is changed in
        // place.
        getTos().add(value);
    }
}
