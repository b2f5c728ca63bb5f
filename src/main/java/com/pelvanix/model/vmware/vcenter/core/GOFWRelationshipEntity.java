package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.List;

/**
 * The canonical gofw relationship entity as the programs store it in the config store.
 */
public class GOFWRelationshipEntity extends BaseDataEntity {
    private List<Reference> directDstRules = new ArrayList<>();
    private List<Reference> directSrcRules = new ArrayList<>();
    private Reference goRef;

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
}
