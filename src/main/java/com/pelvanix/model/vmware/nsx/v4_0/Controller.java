package com.pelvanix.model.vmware.nsx.v4_0;

import com.pelvanix.model.core.BaseDataEntity;

public class Controller extends BaseDataEntity {
    private String datastoreInfo;
    private String hostInfo;
    private String id;
    private String ipAddress;
    private String resourcePoolInfo;
    private String status;
    private boolean syslogServer;
    private String upgradeAvailable;
    private String version;
    private String virtualMachineInfo;

    public String getDatastoreInfo() {
        return datastoreInfo;
    }

    public void setDatastoreInfo(String datastoreInfo) {
        this.datastoreInfo = datastoreInfo;
    }

    public String getHostInfo() {
        return hostInfo;
    }

    public void setHostInfo(String hostInfo) {
        this.hostInfo = hostInfo;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getResourcePoolInfo() {
        return resourcePoolInfo;
    }

    public void setResourcePoolInfo(String resourcePoolInfo) {
        this.resourcePoolInfo = resourcePoolInfo;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean getSyslogServer() {
        return syslogServer;
    }

    public void setSyslogServer(boolean syslogServer) {
        this.syslogServer = syslogServer;
    }

    public String getUpgradeAvailable() {
        return upgradeAvailable;
    }

    public void setUpgradeAvailable(String upgradeAvailable) {
        this.upgradeAvailable = upgradeAvailable;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVirtualMachineInfo() {
        return virtualMachineInfo;
    }

    public void setVirtualMachineInfo(String virtualMachineInfo) {
        this.virtualMachineInfo = virtualMachineInfo;
    }
}
