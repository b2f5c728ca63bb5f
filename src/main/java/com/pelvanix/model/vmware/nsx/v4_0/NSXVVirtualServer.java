/*
 * Stores one virtual server for the config store as a BaseDataEntity: its id, address, port,
 * protocol, enabled text, connection limit and the id of its default pool.
 */
package com.pelvanix.model.vmware.nsx.v4_0;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * The canonical nsxv virtual server as the programs store it in the config store.
 */
public class NSXVVirtualServer extends BaseDataEntity {
    /**
     * Kept as text, unlike port, so a reader must parse it before any arithmetic; Integer.parseInt
     * throws NumberFormatException on an empty or non-numeric value.
     */
    private String connectionLimit;
    /**
     * A pool id as plain text; nothing in this class looks it up or checks that a pool with that
     * poolId exists.
     */
    private String defaultPoolId;
    /**
     * Text, not boolean, so checks compare strings, and String.equals is case sensitive: "true"
     * and "TRUE" differ; null means unset.
     */
    private String enabled;
    private String ipAddress;
    private Integer port;
    private String protocol;
    private String virtualServerId;

    public String getConnectionLimit() {
        return connectionLimit;
    }

    public void setConnectionLimit(String connectionLimit) {
        this.connectionLimit = connectionLimit;
    }

    public String getDefaultPoolId() {
        return defaultPoolId;
    }

    public void setDefaultPoolId(String defaultPoolId) {
        this.defaultPoolId = defaultPoolId;
    }

    public String getEnabled() {
        return enabled;
    }

    public void setEnabled(String enabled) {
        this.enabled = enabled;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getVirtualServerId() {
        return virtualServerId;
    }

    public void setVirtualServerId(String virtualServerId) {
        this.virtualServerId = virtualServerId;
    }
}
