/*
 * Holds a server appliance's device and role references, the role's object type, and its syslog
 * server data with a separate configured flag.
 */
package com.pelvanix.model.core;

import com.pelvanix.model.vmware.nsx.core.SysLogServerData;
import com.pelvanix.model.protobufs.ObjectType;

/**
 * Entity: server appliance.
 */
public class ServerAppliance extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.ServerAppliance.config";
    private SysLogServerData syslogServer;
    private Reference device;

    private Reference role;
    /**
     * Set independently of role; nothing here checks that it matches the referenced role.
     */
    private ObjectType roleType;
    /**
     * Kept apart from syslogServer: neither setter changes the other field, so the flag can be
     * true while syslogServer is null, or the reverse, and callers set both.
     */
    private boolean syslogServerConfigured;

    public Reference getRole() {
        return role;
    }

    public void setRole(Reference role) {
        this.role = role;
    }

    public ObjectType getRoleType() {
        return roleType;
    }

    public void setRoleType(ObjectType roleType) {
        this.roleType = roleType;
    }

    public boolean isSyslogServerConfigured() {
        return syslogServerConfigured;
    }

    public void setSyslogServerConfigured(boolean syslogServerConfigured) {
        this.syslogServerConfigured = syslogServerConfigured;
    }

    public Reference getDevice() {
        return device;
    }

    public void setDevice(Reference device) {
        this.device = device;
    }

    public SysLogServerData getSyslogServer() {
        return syslogServer;
    }

    public void setSyslogServer(SysLogServerData syslogServer) {
        this.syslogServer = syslogServer;
    }
}
