package com.pelvanix.model.vmware.nsx.v4_0;

public class UniversalSyncRole {
    private String role;

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }
}
