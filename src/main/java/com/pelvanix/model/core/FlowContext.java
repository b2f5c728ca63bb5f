package com.pelvanix.model.core;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * An address domain that flows are seen in (an IP domain, a VPC, a transport zone, ...). Each
 * domain of a customer gets a one-char unique identity, by which flows name their domain.
 */
public abstract class FlowContext<T extends EipBasedFlowLookupTable> extends BaseDataEntity {

    /** The domain's short id; '\u0001' and '\u0002' are reserved for the default and invalid domains. */
    private Character uniqueIdentity;
    private Type type;
    /** The router (VRF) the domain is the address space of. */
    private Reference vrf;
    private Reference parentDomain;
    private Set<Reference> childDomains = new LinkedHashSet<>();
    private Set<Reference> routerInterfaces = new LinkedHashSet<>();
    /** How flows seen in the domain are looked up to the domains of their endpoints. */
    private T flowLookupTable;

    /**
     * What a domain is the address space of.
     */
    public enum Type {
        NSX_EDGE,
        NSXT_ROUTER,
        NSXT_MANAGER,
        NSXT_FEDERATION,
        POLICYMANAGER_ROUTER,
        AWS_VPC,
        AZURE_VNET,
        VELOCLOUD_EDGE,
        HCX_L2E
    }

    public Character getUniqueIdentity() {
        return uniqueIdentity;
    }

    public void setUniqueIdentity(Character uniqueIdentity) {
        this.uniqueIdentity = uniqueIdentity;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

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

    public Set<Reference> getRouterInterfaces() {
        return routerInterfaces;
    }

    public void setRouterInterfaces(Set<Reference> routerInterfaces) {
        this.routerInterfaces = routerInterfaces;
    }

    public T getFlowLookupTable() {
        return flowLookupTable;
    }

    public void setFlowLookupTable(T flowLookupTable) {
        this.flowLookupTable = flowLookupTable;
    }
}
