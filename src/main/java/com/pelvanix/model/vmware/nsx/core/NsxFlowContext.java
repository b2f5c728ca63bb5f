package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.Layer3Domain;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * The canonical nsx flow context as the programs store it in the config store.
 */
public class NsxFlowContext extends Layer3Domain {
    private Set<Reference> childDomains = new HashSet<>();
    private Reference parentDomain;
    private Reference vrf;

    public Set<Reference> getChildDomains() {
        return childDomains;
    }

    public void setChildDomains(Set<Reference> childDomains) {
        this.childDomains = childDomains;
    }



    public Reference getParentDomain() {
        return parentDomain;
    }

    public void setParentDomain(Reference parentDomain) {
        this.parentDomain = parentDomain;
    }

    public Reference getVrf() {
        return vrf;
    }

    public void setVrf(Reference vrf) {
        this.vrf = vrf;
    }
}
