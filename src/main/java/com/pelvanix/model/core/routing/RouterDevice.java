/*
 * Models a router device entity that collects references to its associated devices, distributed
 * routers, logical routers and router interfaces, plus its router config, control plane and scope.
 * The Reference sets start empty and keep insertion order; the add methods and hasRouterInterface
 * work through the getters on whichever set is current, so a set passed to a setter is the one
 * later added to or searched.
 */
package com.pelvanix.model.core.routing;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.ScopeType;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: router device.
 */
public class RouterDevice extends BaseDataEntity {
    /**
     * Type string naming this entity, formed like Route's: the class name followed by .config.
     */
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.routing.RouterDevice.config";
    private Reference logicalDevice;

    private Set<Reference> associatedDevices = new LinkedHashSet<>();
    private DLRControlPlane controlPlane;
    private Set<Reference> deviceDistributedRouters = new LinkedHashSet<>();
    private Set<Reference> logicalRouters = new LinkedHashSet<>();
    private RouterConfig routerConfig;
    /**
     * Kept as a Set, so adding an interface twice leaves one entry, and hasRouterInterface relies
     * on Reference equality for membership.
     */
    private Set<Reference> routerInterfaces = new LinkedHashSet<>();
    private ScopeType scopeType;
    private boolean universal;

    public Set<Reference> getAssociatedDevices() {
        return associatedDevices;
    }

    public void setAssociatedDevices(Set<Reference> associatedDevices) {
        this.associatedDevices = associatedDevices;
    }

    public DLRControlPlane getControlPlane() {
        return controlPlane;
    }

    public void setControlPlane(DLRControlPlane controlPlane) {
        this.controlPlane = controlPlane;
    }

    public Set<Reference> getDeviceDistributedRouters() {
        return deviceDistributedRouters;
    }

    public void setDeviceDistributedRouters(Set<Reference> deviceDistributedRouters) {
        this.deviceDistributedRouters = deviceDistributedRouters;
    }

    public Set<Reference> getLogicalRouters() {
        return logicalRouters;
    }

    public void setLogicalRouters(Set<Reference> logicalRouters) {
        this.logicalRouters = logicalRouters;
    }

    public RouterConfig getRouterConfig() {
        return routerConfig;
    }

    public void setRouterConfig(RouterConfig routerConfig) {
        this.routerConfig = routerConfig;
    }

    public Set<Reference> getRouterInterfaces() {
        return routerInterfaces;
    }

    /**
     * Replaces the set outright; passing null makes addRouterInterface and hasRouterInterface
     * throw a NullPointerException.
     */
    public void setRouterInterfaces(Set<Reference> routerInterfaces) {
        this.routerInterfaces = routerInterfaces;
    }

    public ScopeType getScopeType() {
        return scopeType;
    }

    public void setScopeType(ScopeType scopeType) {
        this.scopeType = scopeType;
    }

    public boolean isUniversal() {
        return universal;
    }

    public void setUniversal(boolean universal) {
        this.universal = universal;
    }

    /**
     * Adds to the current associated-device set; a Reference already there is not added again.
     */
    public void addAssociatedDevice(Reference value) {
        getAssociatedDevices().add(value);
    }

    public void addLogicalRouter(Reference value) {
        getLogicalRouters().add(value);
    }

    public void addRouterInterface(Reference value) {
        getRouterInterfaces().add(value);
    }

    /**
     * Looks only in this device's own interface set, matching by Reference equality.
     */
    public boolean hasRouterInterface(Reference routerInterface) {
        return getRouterInterfaces().contains(routerInterface);
    }

    public Reference getLogicalDevice() {
        return logicalDevice;
    }

    public void setLogicalDevice(Reference logicalDevice) {
        this.logicalDevice = logicalDevice;
    }
}
