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
    private List<Reference> directDstRules = new ArrayList<>();
    private List<Reference> directSrcRules = new ArrayList<>();
    private Reference goRef;
    private Set<Reference> indirectSrcRules = new HashSet<>();
    private Set<Reference> indirectDstRules = new HashSet<>();

    public List<Reference> getDirectDstRules() {
        return directDstRules;
    }

    public void setDirectDstRules(List<Reference> directDstRules) {
        this.directDstRules = directDstRules;
    }

    public List<Reference> getDirectSrcRules() {
        return directSrcRules;
    }

    public void setDirectSrcRules(List<Reference> directSrcRules) {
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
