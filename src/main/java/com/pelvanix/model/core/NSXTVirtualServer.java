package com.pelvanix.model.core;

/**
 * Entity: NSXT virtual server.
 */
public class NSXTVirtualServer extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.NSXTVirtualServer.config";

    private IpAddress destIP;
    private Reference lbDevice;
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

    public void addAssociatedManager(Reference value) {
        getAssociatedManagers().add(value);
    }
}
