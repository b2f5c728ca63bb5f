/*
 * Holds the configuration of one server pool as a data entity: the device it runs on, its
 * balancing method, its member references, its multiplexing settings and the reported status.
 * Every field is set and read through plain accessors. No accessor checks one field against
 * another, so for example tcpMultiplexing and maxTcpMultiplexing can disagree.
 */
package com.pelvanix.model.core;

import com.pelvanix.model.genericlb.core.GLBMethod;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: NSXT server pool.
 */
public class NSXTServerPool extends BaseDataEntity {
    /**
     * Entity type key: the class's full name plus ".config", the same pattern the other entities
     * here use.
     */
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.NSXTServerPool.config";
    private String snatType;
    private GLBMethod lbMethod;

    private Reference lbDevice;
    /**
     * Primitive ints and the boolean start at 0 and false, so an unset limit cannot be told apart
     * from a real zero.
     */
    private int maxTcpMultiplexing;
    private int minActiveMembers;
    private String model;
    /**
     * Starts empty, never null, and keeps insertion order; a reference added twice is kept once,
     * as decided by Reference's equals and hashCode.
     */
    private Set<Reference> poolMembers = new LinkedHashSet<>();
    private boolean tcpMultiplexing;

    public Reference getLbDevice() {
        return lbDevice;
    }

    public void setLbDevice(Reference lbDevice) {
        this.lbDevice = lbDevice;
    }

    public int getMaxTcpMultiplexing() {
        return maxTcpMultiplexing;
    }

    public void setMaxTcpMultiplexing(int maxTcpMultiplexing) {
        this.maxTcpMultiplexing = maxTcpMultiplexing;
    }

    public int getMinActiveMembers() {
        return minActiveMembers;
    }

    public void setMinActiveMembers(int minActiveMembers) {
        this.minActiveMembers = minActiveMembers;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public Set<Reference> getPoolMembers() {
        return poolMembers;
    }

    /**
     * Stores the caller's set itself, not a copy, so later changes to that set show up here;
     * passing null leaves getPoolMembers returning null.
     */
    public void setPoolMembers(Set<Reference> poolMembers) {
        this.poolMembers = poolMembers;
    }

    public boolean getTcpMultiplexing() {
        return tcpMultiplexing;
    }

    public void setTcpMultiplexing(boolean tcpMultiplexing) {
        this.tcpMultiplexing = tcpMultiplexing;
    }

    public GLBMethod getLbMethod() {
        return lbMethod;
    }

    public void setLbMethod(GLBMethod lbMethod) {
        this.lbMethod = lbMethod;
    }

    public String getSnatType() {
        return snatType;
    }

    public void setSnatType(String snatType) {
        this.snatType = snatType;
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
