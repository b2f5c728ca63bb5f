package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.ScopeType;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * The canonical nsx controller cluster as the programs store it in the config store.
 */
public class NSXControllerCluster extends BaseDataEntity {
    private Set<Reference> controllers = new HashSet<>();
    private ScopeType scopeType;

    public Set<Reference> getControllers() {
        return controllers;
    }

    public void setControllers(Set<Reference> controllers) {
        this.controllers = controllers;
    }

    public ScopeType getScopeType() {
        return scopeType;
    }

    public void setScopeType(ScopeType scopeType) {
        this.scopeType = scopeType;
    }

    public void addController(Reference value) {
        getControllers().add(value);
    }

    /** @return the guid of the controller cluster of an NSX manager */
    public static String getControllerClusterGuid(String managerGuid) {
        return "NSXControllerCluster:" + managerGuid;
    }
}
