/*
 * Entity for a logical router or VRF: its kind, the VRFs, gateways, networks, interfaces, routes
 * and route tables tied to it, its NAT and VPN settings, and its layer-3 domains. Related objects
 * are held as References, mostly in insertion-ordered sets that start empty. isDistributedRouter,
 * isEdgeRouter and isPhysicalRouter return true when either the stored flag or the matching
 * sub-type from getSubTypesEnum is present. isCloudVrf, isPanRouter and isSdwanVrf read sub-types
 * only and are kept out of JSON by @JsonIgnore.
 */
package com.pelvanix.model.core.routing;

import com.pelvanix.model.core.IExtendedL3DomainAware;
import com.pelvanix.model.core.ILayer3DomainAware;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.routing.interfaces.ILogicalRouter;
import com.pelvanix.model.protobufs.ObjectType;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: logical router.
 */
public class LogicalRouter extends BaseDataEntity implements ILogicalRouter, ILayer3DomainAware, IExtendedL3DomainAware {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.routing.LogicalRouter.config";

    /**
     * Each plain boolean flag here reads false until set.
     */
    private boolean aCIRouter;
    private boolean aWSVRF;
    /**
     * These Reference sets start empty, keep insertion order and hold each equal Reference once.
     * Each setter stores the caller's set itself, so later changes by the caller show through this
     * entity.
     */
    private Set<Reference> associatedVrfs = new LinkedHashSet<>();
    private Set<Reference> childVrfs = new LinkedHashSet<>();
    private Set<Reference> defaultGateways = new LinkedHashSet<>();
    private Set<Reference> directlyConnectedGateways = new LinkedHashSet<>();
    private Set<Reference> directlyConnectedNetworks = new LinkedHashSet<>();
    private boolean distributedRouter;
    private boolean edgeRouter;
    private Reference extendedL3Domain;
    private Reference ipsecVPNService;
    private Reference layer3Domain;
    private Reference natDomain;
    private boolean natEnabled;
    private Reference natFunction;
    private Reference parentVrf;
    private Set<Reference> peeringConfigs = new LinkedHashSet<>();
    private boolean physicalRouter;
    private Set<Reference> routeTables = new LinkedHashSet<>();
    private Set<Reference> routes = new LinkedHashSet<>();
    private Reference routerDevice;
    private Set<Reference> routerInterfaces = new LinkedHashSet<>();
    private boolean vMCNetwork;
    private boolean vMCProvider;
    /**
     * vni is a boxed Integer, so it is null until set and stays distinct from a vni of 0.
     */
    private Integer vni;

    public boolean isACIRouter() {
        return aCIRouter;
    }

    public void setACIRouter(boolean aCIRouter) {
        this.aCIRouter = aCIRouter;
    }

    public boolean isAWSVRF() {
        return aWSVRF;
    }

    public void setAWSVRF(boolean aWSVRF) {
        this.aWSVRF = aWSVRF;
    }

    public Set<Reference> getAssociatedVrfs() {
        return associatedVrfs;
    }

    public void setAssociatedVrfs(Set<Reference> associatedVrfs) {
        this.associatedVrfs = associatedVrfs;
    }

    public Set<Reference> getChildVrfs() {
        return childVrfs;
    }

    public void setChildVrfs(Set<Reference> childVrfs) {
        this.childVrfs = childVrfs;
    }

    public Set<Reference> getDefaultGateways() {
        return defaultGateways;
    }

    public void setDefaultGateways(Set<Reference> defaultGateways) {
        this.defaultGateways = defaultGateways;
    }

    public Set<Reference> getDirectlyConnectedGateways() {
        return directlyConnectedGateways;
    }

    public void setDirectlyConnectedGateways(Set<Reference> directlyConnectedGateways) {
        this.directlyConnectedGateways = directlyConnectedGateways;
    }

    public Set<Reference> getDirectlyConnectedNetworks() {
        return directlyConnectedNetworks;
    }

    public void setDirectlyConnectedNetworks(Set<Reference> directlyConnectedNetworks) {
        this.directlyConnectedNetworks = directlyConnectedNetworks;
    }

    /** @return whether this is a distributed router (sub-type VMW_DISTRIBUTED_ROUTER), as the store programs mark it */
    public boolean isDistributedRouter() {
        // This is an OR of the stored flag and the sub-type. With distributedRouter false but
        // VMW_DISTRIBUTED_ROUTER among the sub-types, it returns true, so
        // setDistributedRouter(false) cannot make the check false while that sub-type stays.
        // Unlike isCloudVrf, this getter has no @JsonIgnore.
        return distributedRouter || getSubTypesEnum().contains(ObjectType.VMW_DISTRIBUTED_ROUTER);
    }

    /**
     * Sets only the stored flag. When the sub-type is present, isDistributedRouter can return a
     * different value from the one set here.
     */
    public void setDistributedRouter(boolean distributedRouter) {
        this.distributedRouter = distributedRouter;
    }

    /** @return whether this is an edge router (sub-type VMW_EDGE_ROUTER), as the store programs mark it */
    public boolean isEdgeRouter() {
        // Same OR as isDistributedRouter, but with VMW_EDGE_ROUTER: a false flag with that
        // sub-type present still gives true.
        return edgeRouter || getSubTypesEnum().contains(ObjectType.VMW_EDGE_ROUTER);
    }

    public void setEdgeRouter(boolean edgeRouter) {
        this.edgeRouter = edgeRouter;
    }

    public Reference getExtendedL3Domain() {
        return extendedL3Domain;
    }

    public void setExtendedL3Domain(Reference extendedL3Domain) {
        this.extendedL3Domain = extendedL3Domain;
    }

    public Reference getIpsecVPNService() {
        return ipsecVPNService;
    }

    public void setIpsecVPNService(Reference ipsecVPNService) {
        this.ipsecVPNService = ipsecVPNService;
    }

    public Reference getLayer3Domain() {
        return layer3Domain;
    }

    public void setLayer3Domain(Reference layer3Domain) {
        this.layer3Domain = layer3Domain;
    }

    public Reference getNatDomain() {
        return natDomain;
    }

    public void setNatDomain(Reference natDomain) {
        this.natDomain = natDomain;
    }

    public boolean isNatEnabled() {
        return natEnabled;
    }

    public void setNatEnabled(boolean natEnabled) {
        this.natEnabled = natEnabled;
    }

    public Reference getNatFunction() {
        return natFunction;
    }

    public void setNatFunction(Reference natFunction) {
        this.natFunction = natFunction;
    }

    public Reference getParentVrf() {
        return parentVrf;
    }

    public void setParentVrf(Reference parentVrf) {
        this.parentVrf = parentVrf;
    }

    public Set<Reference> getPeeringConfigs() {
        return peeringConfigs;
    }

    public void setPeeringConfigs(Set<Reference> peeringConfigs) {
        this.peeringConfigs = peeringConfigs;
    }

    /** @return whether this is a physical router (sub-type PHYSICAL_ROUTER), as the store programs mark it */
    public boolean isPhysicalRouter() {
        // Same OR with PHYSICAL_ROUTER, so the result depends on the sub-types as well as on the
        // flag set through setPhysicalRouter.
        return physicalRouter || getSubTypesEnum().contains(ObjectType.PHYSICAL_ROUTER);
    }

    public void setPhysicalRouter(boolean physicalRouter) {
        this.physicalRouter = physicalRouter;
    }

    public Set<Reference> getRouteTables() {
        return routeTables;
    }

    public void setRouteTables(Set<Reference> routeTables) {
        this.routeTables = routeTables;
    }

    public Reference getRouterDevice() {
        return routerDevice;
    }

    public void setRouterDevice(Reference routerDevice) {
        this.routerDevice = routerDevice;
    }

    public Set<Reference> getRouterInterfaces() {
        return routerInterfaces;
    }

    public void setRouterInterfaces(Set<Reference> routerInterfaces) {
        this.routerInterfaces = routerInterfaces;
    }

    public boolean isVMCNetwork() {
        return vMCNetwork;
    }

    public void setVMCNetwork(boolean vMCNetwork) {
        this.vMCNetwork = vMCNetwork;
    }

    public boolean isVMCProvider() {
        return vMCProvider;
    }

    public void setVMCProvider(boolean vMCProvider) {
        this.vMCProvider = vMCProvider;
    }

    public Integer getVni() {
        return vni;
    }

    public void setVni(Integer vni) {
        this.vni = vni;
    }

    /**
     * Adds through the getter, so it writes into the set setRouterInterfaces last stored. A
     * Reference equal to one already present leaves the set unchanged, and after
     * setRouterInterfaces(null) this throws NullPointerException.
     */
    public void addRouterInterface(Reference value) {
        getRouterInterfaces().add(value);
    }

    /**
     * @return true if the value was there
     */
    public boolean removeRouterInterface(Reference value) {
        // Removal matches by the set's equality, and a value that was not held leaves the set as
        // it was.
        return getRouterInterfaces().remove(value);
    }

    /**
     * @return the routes written into the canonical object; routes are kept in the router's
     *         runtime, see LogicalRouterRuntimeUtil
     */
    public Set<Reference> getRoutes() {
        return routes;
    }

    public void setRoutes(Set<Reference> routes) {
        this.routes = routes;
    }

    /** @return whether this is the VRF of a cloud network (sub-type CLOUD_VRF) */
    @JsonIgnore
    public boolean isCloudVrf() {
        // Reads sub-types only, with no stored flag behind it, so the result is worked out fresh
        // on each call. @JsonIgnore keeps it out of Jackson serialization.
        return getSubTypesEnum().contains(ObjectType.CLOUD_VRF);
    }

    /** @return whether this is a virtual router of a PAN firewall (sub-type PAN_ROUTER) */
    @JsonIgnore
    public boolean isPanRouter() {
        return getSubTypesEnum().contains(ObjectType.PAN_ROUTER);
    }

    /** @return whether this is an SD-WAN VRF: an SD-WAN logical router or edge segment router */
    @JsonIgnore
    public boolean isSdwanVrf() {
        // True when either of the two sub-types is present. The OR short-circuits, so a router
        // with VELOCLOUD_LOGICAL_ROUTER stops after the first test.
        return getSubTypesEnum().contains(ObjectType.VELOCLOUD_LOGICAL_ROUTER)
                || getSubTypesEnum().contains(ObjectType.VELOCLOUD_EDGE_SEGMENT_ROUTER);
    }
}
