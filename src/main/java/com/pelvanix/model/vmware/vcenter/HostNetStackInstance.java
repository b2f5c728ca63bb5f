package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter host net stack instance object as the collector sends it, read from JSON.
 */
public class HostNetStackInstance {
    private String key;
    private HostIpRouteTableConfig routeTableConfig;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public HostIpRouteTableConfig getRouteTableConfig() {
        return routeTableConfig;
    }

    public void setRouteTableConfig(HostIpRouteTableConfig routeTableConfig) {
        this.routeTableConfig = routeTableConfig;
    }
}
