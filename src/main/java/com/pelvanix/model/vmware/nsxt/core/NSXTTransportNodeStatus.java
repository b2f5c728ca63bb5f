/*
 * Collects the health of one transport node. Three StatusCount objects give up, down and degraded
 * counts for control connections, pnics and tunnels. The management connection status, the overall
 * status and the deployment status are plain strings. All fields start null and are read and
 * written only through accessors.
 */
package com.pelvanix.model.vmware.nsxt.core;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * The canonical nsxt transport node status as the programs store it in the config store.
 */
public class NSXTTransportNodeStatus extends BaseDataEntity {
    /**
     * Null until set, like the other StatusCount fields, so readers must check before calling its
     * count getters.
     */
    private StatusCount controlConnectionStatus;
    private String managementConnectionStatus;
    private StatusCount pnicStatus;
    /**
     * Overall status as a single string, kept apart from the status inside each StatusCount;
     * nothing here derives one from the others.
     */
    private String status;
    private StatusCount tunnelStatus;
    private String deploymentStatus;

    public StatusCount getControlConnectionStatus() {
        return controlConnectionStatus;
    }

    public void setControlConnectionStatus(StatusCount controlConnectionStatus) {
        this.controlConnectionStatus = controlConnectionStatus;
    }

    public String getManagementConnectionStatus() {
        return managementConnectionStatus;
    }

    public void setManagementConnectionStatus(String managementConnectionStatus) {
        this.managementConnectionStatus = managementConnectionStatus;
    }

    public StatusCount getPnicStatus() {
        return pnicStatus;
    }

    public void setPnicStatus(StatusCount pnicStatus) {
        this.pnicStatus = pnicStatus;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public StatusCount getTunnelStatus() {
        return tunnelStatus;
    }

    public void setTunnelStatus(StatusCount tunnelStatus) {
        this.tunnelStatus = tunnelStatus;
    }

    /** @return the deployment status of the node's host, as the manager reports it */
    public String getDeploymentStatus() {
        return deploymentStatus;
    }

    public void setDeploymentStatus(String deploymentStatus) {
        this.deploymentStatus = deploymentStatus;
    }
}
