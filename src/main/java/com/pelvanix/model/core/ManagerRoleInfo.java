/*
 * Holds one manager's role within a group: its IP address as a plain string, its role, and the two
 * references vcManager and manager.
 */
package com.pelvanix.model.core;

/**
 * Entity: manager role info.
 */
public class ManagerRoleInfo extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.ManagerRoleInfo.config";

    private String ipAddress;
    /**
     * Null until set; a role read through ManagerRoleType.getManagerRoleType is also null when the
     * name matches no value, so readers must handle null.
     */
    private ManagerRoleType role;
    private Reference vcManager;
    private Reference manager;

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public ManagerRoleType getRole() {
        return role;
    }

    public void setRole(ManagerRoleType role) {
        this.role = role;
    }

    public Reference getVcManager() {
        return vcManager;
    }

    public void setVcManager(Reference vcManager) {
        this.vcManager = vcManager;
    }

    public Reference getManager() {
        return manager;
    }

    public void setManager(Reference manager) {
        this.manager = manager;
    }
}
