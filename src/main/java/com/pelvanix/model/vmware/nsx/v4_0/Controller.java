/*
 * Stores one controller: its id, address, status, version, upgrade value and syslog server. It
 * also holds four links to related objects (datastore, host, resource pool and virtual machine),
 * each an ObjectInfo that carries only an object id. Controllers gathers a list of these, so a
 * controller arrives as one element of that list. The class only stores and returns values and
 * checks nothing.
 */
package com.pelvanix.model.vmware.nsx.v4_0;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * The canonical controller as the programs store it in the config store.
 */
public class Controller extends BaseDataEntity {
    /**
     * All four ObjectInfo fields share one nested type. A null field means the link was absent,
     * while a present ObjectInfo with a null objectId means the link came without an id.
     */
    private ObjectInfo datastoreInfo;
    private ObjectInfo hostInfo;
    private String id;
    private String ipAddress;
    private ObjectInfo resourcePoolInfo;
    private String status;
    private SyslogServer syslogServer;
    /**
     * Kept as the text that arrives, not parsed into a boolean, so callers must compare strings.
     */
    private String upgradeAvailable;
    private String version;
    private ObjectInfo virtualMachineInfo;

    public ObjectInfo getDatastoreInfo() {
        return datastoreInfo;
    }

    public void setDatastoreInfo(ObjectInfo datastoreInfo) {
        this.datastoreInfo = datastoreInfo;
    }

    public ObjectInfo getHostInfo() {
        return hostInfo;
    }

    public void setHostInfo(ObjectInfo hostInfo) {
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

    public ObjectInfo getResourcePoolInfo() {
        return resourcePoolInfo;
    }

    public void setResourcePoolInfo(ObjectInfo resourcePoolInfo) {
        this.resourcePoolInfo = resourcePoolInfo;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public SyslogServer getSyslogServer() {
        return syslogServer;
    }

    public void setSyslogServer(SyslogServer syslogServer) {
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

    public ObjectInfo getVirtualMachineInfo() {
        return virtualMachineInfo;
    }

    public void setVirtualMachineInfo(ObjectInfo virtualMachineInfo) {
        this.virtualMachineInfo = virtualMachineInfo;
    }

    /**
     * The NSX object info object as the collector sends it, read from JSON.
     */
    public static class ObjectInfo {
        /**
         * The only field is a bare object id, with no name or type beside it, so turning it into
         * the object it names has to happen elsewhere.
         */
        private String objectId;

        public String getObjectId() {
            return objectId;
        }

        public void setObjectId(String objectId) {
            this.objectId = objectId;
        }
    }
}
