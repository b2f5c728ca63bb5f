package com.pelvanix.model.vmware.nsx.v4_0;

/**
 * The NSX universal sync role object as the collector sends it, read from JSON.
 */
public class UniversalSyncRole {
    private String role;

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }
}
