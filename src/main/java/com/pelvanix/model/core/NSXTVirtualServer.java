/*
 * Holds the configuration of one virtual server as a data entity: its addresses and ports, the
 * device and type it runs on, a pool reference and a second one held as sorryPool, connection
 * limits and the reported status. Accessors only store and return values. Nothing links pool to
 * sorryPool or ports to defaultPoolMemberPorts, so callers keep those consistent themselves.
 */
package com.pelvanix.model.core;

import com.pelvanix.model.genericlb.core.GLBSEPState;
import com.pelvanix.model.genericlb.core.GLBVSType;
import com.pelvanix.model.genericlb.core.GLBDeviceType;
import java.util.Set;
import java.util.LinkedHashSet;
/**
 * Entity: NSXT virtual server.
 */
public class NSXTVirtualServer extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.NSXTVirtualServer.config";
    private Reference vsNic;
    private GLBSEPState state;
    /**
     * Ports are kept as strings in insertion order, one copy each; both port sets start empty
     * rather than null.
     */
    private Set<String> ports = new LinkedHashSet<>();
    private GLBVSType lbType;
    /**
     * lbType and lbDeviceType are set independently; neither is derived from the lbDevice
     * reference.
     */
    private GLBDeviceType lbDeviceType;
    private Set<String> defaultPoolMemberPorts = new LinkedHashSet<>();
    private String applicationProfile;

    private IpAddress destIP;
    private Reference lbDevice;
    /**
     * Boxed Integers, unlike the ints in the pool entity, can be null, which keeps an unset limit
     * distinct from a limit of 0.
     */
    private Integer maxConcurrentConnections;
    private Integer maxConnectionRate;
    private String model;
    private Reference pool;
    private Reference sorryPool;
    private IpAddress sourceIP;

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

    public Integer getMaxConcurrentConnections() {
        return maxConcurrentConnections;
    }

    public void setMaxConcurrentConnections(Integer maxConcurrentConnections) {
        this.maxConcurrentConnections = maxConcurrentConnections;
    }

    public Integer getMaxConnectionRate() {
        return maxConnectionRate;
    }

    public void setMaxConnectionRate(Integer maxConnectionRate) {
        this.maxConnectionRate = maxConnectionRate;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public Reference getPool() {
        return pool;
    }

    public void setPool(Reference pool) {
        this.pool = pool;
    }

    public Reference getSorryPool() {
        return sorryPool;
    }

    public void setSorryPool(Reference sorryPool) {
        this.sorryPool = sorryPool;
    }

    public IpAddress getSourceIP() {
        return sourceIP;
    }

    public void setSourceIP(IpAddress sourceIP) {
        this.sourceIP = sourceIP;
    }

    /**
     * Only forwards to the base entity's method with the same argument; it adds no behaviour of
     * its own.
     */
    public void addAssociatedManager(Reference value) {
        super.addAssociatedManager(value);
    }

    public String getApplicationProfile() {
        return applicationProfile;
    }

    public void setApplicationProfile(String applicationProfile) {
        this.applicationProfile = applicationProfile;
    }

    /**
     * Returns the live set, so adding to it changes this entity; setDefaultPoolMemberPorts
     * replaces the whole set and may leave it null.
     */
    public Set<String> getDefaultPoolMemberPorts() {
        return defaultPoolMemberPorts;
    }

    public void setDefaultPoolMemberPorts(Set<String> defaultPoolMemberPorts) {
        this.defaultPoolMemberPorts = defaultPoolMemberPorts;
    }

    public GLBDeviceType getLbDeviceType() {
        return lbDeviceType;
    }

    public void setLbDeviceType(GLBDeviceType lbDeviceType) {
        this.lbDeviceType = lbDeviceType;
    }

    public GLBVSType getLbType() {
        return lbType;
    }

    public void setLbType(GLBVSType lbType) {
        this.lbType = lbType;
    }

    public Set<String> getPorts() {
        return ports;
    }

    /**
     * Swaps in the caller's set itself, not a copy, so later changes the caller makes to that set
     * show up here.
     */
    public void setPorts(Set<String> ports) {
        this.ports = ports;
    }

    public GLBSEPState getState() {
        return state;
    }

    public void setState(GLBSEPState state) {
        this.state = state;
    }

    public Reference getVsNic() {
        return vsNic;
    }

    public void setVsNic(Reference vsNic) {
        this.vsNic = vsNic;
    }

    /**
     * The status the manager reports for it (from the load balancer's status, set through a
     * reference update of field "status").
     */
    private String status;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
