/*
 * Pairs a set of pnic references with the PnicAssociationType that says how they were tied to the
 * vnic, e.g. ACTIVE_PNICS or MAC_BASED_ASSOCIATION.
 */
package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * The pnics a vnic is associated with, and how the association was found.
 */
public class PnicAssociation extends BaseDataEntity {
    private Set<Reference> pnics = new HashSet<>();
    private PnicAssociationType type;

    public Set<Reference> getPnics() {
        return pnics;
    }

    public void setPnics(Set<Reference> pnics) {
        this.pnics = pnics;
    }

    public PnicAssociationType getType() {
        return type;
    }

    public void setType(PnicAssociationType type) {
        this.type = type;
    }

    public PnicAssociation() {
    }

    /**
     * Keeps the given set itself, not a copy, so later changes to the caller's set show here; a
     * null set replaces the empty default.
     */
    public PnicAssociation(Set<Reference> pnics, PnicAssociationType type) {
        this.pnics = pnics;
        this.type = type;
    }
}
