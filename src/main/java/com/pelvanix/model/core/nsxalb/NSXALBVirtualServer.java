/*
 * Entity describing one virtual server: its addresses, its ports, the pools and groups it uses,
 * and the service engines placed on it. Related objects such as the cloud, tenant, pool, pool
 * group, SE group, logical router and parent VS are held as Reference values rather than embedded.
 * Ports come as a list of NSXALBServicePortInfo and engine placement as a list of
 * ServiceEngineStateInfo, and both lists start empty. Every accessor reads or writes exactly one
 * field, with no checks and no derived values.
 */
package com.pelvanix.model.core.nsxalb;

import com.pelvanix.model.vmware.nsxalb.NSXALBVSType;
import com.pelvanix.model.genericlb.core.GLBSEPState;
import com.pelvanix.model.vmware.nsxalb.NSXALBOperationalStatus;
import com.pelvanix.model.vmware.nsxalb.NSXALBVSFlowDistribution;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.List;

/**
 * Entity: NSXALB virtual server.
 */
public class NSXALBVirtualServer extends BaseDataEntity {
    /**
     * Type key for this entity: the fully qualified class name followed by ".config", in the same
     * form the other entities in this package use.
     */
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.nsxalb.NSXALBVirtualServer.config";
    /**
     * This is a primitive, so an entity filled without a weight reports 0 rather than null. The
     * same holds for maxConnsPerclient.
     */
    private int weight;
    private NSXALBVSType type;
    /**
     * state is typed by GLBSEPState from the genericlb package and operationStatus by
     * NSXALBOperationalStatus. Each is set on its own, and nothing here keeps the two in step.
     */
    private GLBSEPState state;
    private NSXALBOperationalStatus operationStatus;
    private int maxConnsPerclient;
    private Reference logicalRouterRef;
    private String fqdn;
    private NSXALBVSFlowDistribution flowDistribution;

    private Reference cloudRef;
    /**
     * destIP, snatIP and sourceIP are separate single addresses, and each is null until set.
     */
    private IpAddress destIP;
    private Reference lbDevice;
    private String model;
    private Reference parentVSRef;
    private Reference pool;
    private Reference poolGroupRef;
    private Reference seGroupRef;
    /**
     * Both lists start empty rather than null, so getSeList and getServices can be iterated or
     * added to right after construction. Only a setter call with null takes that away.
     */
    private List<ServiceEngineStateInfo> seList = new ArrayList<>();
    private List<NSXALBServicePortInfo> services = new ArrayList<>();
    private IpAddress snatIP;
    private IpAddress sourceIP;
    private Reference tenantRef;
    private String vendor;

    public Reference getCloudRef() {
        return cloudRef;
    }

    public void setCloudRef(Reference cloudRef) {
        this.cloudRef = cloudRef;
    }

    public IpAddress getDestIP() {
        return destIP;
    }

    public void setDestIP(IpAddress destIP) {
        this.destIP = destIP;
    }

    public Reference getLbDevice() {
        return lbDevice;
    }

    public void setLbDevice(Reference lbDevice) {
        this.lbDevice = lbDevice;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public Reference getParentVSRef() {
        return parentVSRef;
    }

    public void setParentVSRef(Reference parentVSRef) {
        this.parentVSRef = parentVSRef;
    }

    public Reference getPool() {
        return pool;
    }

    public void setPool(Reference pool) {
        this.pool = pool;
    }

    public Reference getPoolGroupRef() {
        return poolGroupRef;
    }

    public void setPoolGroupRef(Reference poolGroupRef) {
        this.poolGroupRef = poolGroupRef;
    }

    public Reference getSeGroupRef() {
        return seGroupRef;
    }

    public void setSeGroupRef(Reference seGroupRef) {
        this.seGroupRef = seGroupRef;
    }

    /**
     * Returns the live list, not a copy, so adding to it changes this entity. It is the same
     * object the last setSeList call stored.
     */
    public List<ServiceEngineStateInfo> getSeList() {
        return seList;
    }

    /**
     * Stores the given list itself, so later changes by the caller show through this entity.
     * Passing null makes getSeList return null.
     */
    public void setSeList(List<ServiceEngineStateInfo> seList) {
        this.seList = seList;
    }

    public List<NSXALBServicePortInfo> getServices() {
        return services;
    }

    public void setServices(List<NSXALBServicePortInfo> services) {
        this.services = services;
    }

    public IpAddress getSnatIP() {
        return snatIP;
    }

    public void setSnatIP(IpAddress snatIP) {
        this.snatIP = snatIP;
    }

    public IpAddress getSourceIP() {
        return sourceIP;
    }

    public void setSourceIP(IpAddress sourceIP) {
        this.sourceIP = sourceIP;
    }

    public Reference getTenantRef() {
        return tenantRef;
    }

    public void setTenantRef(Reference tenantRef) {
        this.tenantRef = tenantRef;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public NSXALBVSFlowDistribution getFlowDistribution() {
        return flowDistribution;
    }

    public void setFlowDistribution(NSXALBVSFlowDistribution flowDistribution) {
        this.flowDistribution = flowDistribution;
    }

    public String getFqdn() {
        return fqdn;
    }

    public void setFqdn(String fqdn) {
        this.fqdn = fqdn;
    }

    public Reference getLogicalRouterRef() {
        return logicalRouterRef;
    }

    public void setLogicalRouterRef(Reference logicalRouterRef) {
        this.logicalRouterRef = logicalRouterRef;
    }

    /**
     * This is a plain int, so 0 is both the unset value and a real setting of 0, and callers
     * cannot tell the two apart.
     */
    public int getMaxConnsPerclient() {
        return maxConnsPerclient;
    }

    public void setMaxConnsPerclient(int maxConnsPerclient) {
        this.maxConnsPerclient = maxConnsPerclient;
    }

    public NSXALBOperationalStatus getOperationStatus() {
        return operationStatus;
    }

    public void setOperationStatus(NSXALBOperationalStatus operationStatus) {
        this.operationStatus = operationStatus;
    }

    public GLBSEPState getState() {
        return state;
    }

    public void setState(GLBSEPState state) {
        this.state = state;
    }

    public NSXALBVSType getType() {
        return type;
    }

    public void setType(NSXALBVSType type) {
        this.type = type;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }
}
