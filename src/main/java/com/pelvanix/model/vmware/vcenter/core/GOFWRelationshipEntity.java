/*
 * Holds, for the object that goRef points to, four sets of rule references, kept apart as direct
 * and indirect, source and destination sets. Each set starts empty and is replaced whole by its
 * setter; the class adds no logic of its own.
 */
package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The canonical gofw relationship entity as the programs store it in the config store.
 */
public class GOFWRelationshipEntity extends BaseDataEntity {
    /**
     * Every set is a HashSet, so a rule reference added twice is held once, as Reference's equals
     * decides, and no order is kept.
     */
    private Set<Reference> directDstRules = new HashSet<>();
    private Set<Reference> directSrcRules = new HashSet<>();
    /**
     * The one reference the four rule sets are recorded against; it stays null until setGoRef is
     * called, since no constructor fills it.
     */
    private Reference goRef;
    private Set<Reference> indirectSrcRules = new HashSet<>();
    private Set<Reference> indirectDstRules = new HashSet<>();

    public Set<Reference> getDirectDstRules() {
        return directDstRules;
    }

    public void setDirectDstRules(Set<Reference> directDstRules) {
        this.directDstRules = directDstRules;
    }

    public Set<Reference> getDirectSrcRules() {
        return directSrcRules;
    }

    public void setDirectSrcRules(Set<Reference> directSrcRules) {
        this.directSrcRules = directSrcRules;
    }

    public Reference getGoRef() {
        return goRef;
    }

    public void setGoRef(Reference goRef) {
        this.goRef = goRef;
    }

    public Set<Reference> getIndirectDstRules() {
        return indirectDstRules;
    }

    public void setIndirectDstRules(Set<Reference> indirectDstRules) {
        this.indirectDstRules = indirectDstRules;
    }

    public Set<Reference> getIndirectSrcRules() {
        return indirectSrcRules;
    }

    public void setIndirectSrcRules(Set<Reference> indirectSrcRules) {
        this.indirectSrcRules = indirectSrcRules;
    }
}
