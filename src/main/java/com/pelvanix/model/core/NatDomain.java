package com.pelvanix.model.core;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A domain within which network address translation maps addresses the same way. Domains nest:
 * a child domain's addresses are translated on the way to its parent by the router (VRF) of the
 * child; the admin domains are the address domains it covers.
 */
public class NatDomain extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.NatDomain.config";

    private Reference vrf;
    private Reference parentDomain;
    private Set<Reference> childDomains = new LinkedHashSet<>();
    private Set<Reference> adminDomains = new LinkedHashSet<>();

    public Reference getVrf() {
        return vrf;
    }

    public void setVrf(Reference vrf) {
        this.vrf = vrf;
    }

    public Reference getParentDomain() {
        return parentDomain;
    }

    public void setParentDomain(Reference parentDomain) {
        this.parentDomain = parentDomain;
    }

    public Set<Reference> getChildDomains() {
        return childDomains;
    }

    public void setChildDomains(Set<Reference> childDomains) {
        this.childDomains = childDomains;
    }

    public void addChildDomain(Reference childDomain) {
        childDomains.add(childDomain);
    }

    public Set<Reference> getAdminDomains() {
        return adminDomains;
    }

    public void setAdminDomains(Set<Reference> adminDomains) {
        this.adminDomains = adminDomains;
    }
}
