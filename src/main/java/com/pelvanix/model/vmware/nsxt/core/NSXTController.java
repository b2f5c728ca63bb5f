/*
 * Holds the stored state of one NSX-T controller: two status strings, its address, its version and
 * a link to its manager node. Each field has a plain getter and setter pair with no checks, and
 * every field is an object type, so each one stays null until its setter is called.
 */
package com.pelvanix.model.vmware.nsxt.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;

/**
 * The canonical nsxt controller as the programs store it in the config store.
 */
public class NSXTController extends BaseDataEntity {
    /**
     * Kept as a raw string rather than an enum, so the setter stores any value unchanged,
     * including null or unexpected text.
     */
    private String controlClusterStatus;
    private IpAddress ipAddress;
    private String mgmtConnectionStatus;
    private String version;
    /**
     * Holds a Reference, not the node object itself; the getter hands back this same instance, and
     * nothing here resolves it.
     */
    private Reference mpNode;

    public String getControlClusterStatus() {
        return controlClusterStatus;
    }

    public void setControlClusterStatus(String controlClusterStatus) {
        this.controlClusterStatus = controlClusterStatus;
    }

    public IpAddress getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(IpAddress ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getMgmtConnectionStatus() {
        return mgmtConnectionStatus;
    }

    public void setMgmtConnectionStatus(String mgmtConnectionStatus) {
        this.mgmtConnectionStatus = mgmtConnectionStatus;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /** @return the manager node the controller runs on */
    public Reference getMpNode() {
        return mpNode;
    }

    public void setMpNode(Reference mpNode) {
        this.mpNode = mpNode;
    }
}
