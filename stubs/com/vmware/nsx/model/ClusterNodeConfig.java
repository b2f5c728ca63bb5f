// Stand-in for com.vmware.nsx.model.ClusterNodeConfig, a model class of the network manager SDK,
// which no registry serves: a data holder with only the members the project calls; what is set is
// what is read back.
package com.vmware.nsx.model;

import com.vmware.vapi.bindings.StaticStructure;

public class ClusterNodeConfig implements StaticStructure {

    private String id;
    private String displayName;
    private ControllerClusterRoleConfig controllerRole;
    private ManagementClusterRoleConfig managerRole;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public ControllerClusterRoleConfig getControllerRole() {
        return controllerRole;
    }

    public void setControllerRole(ControllerClusterRoleConfig controllerRole) {
        this.controllerRole = controllerRole;
    }

    public ManagementClusterRoleConfig getManagerRole() {
        return managerRole;
    }

    public void setManagerRole(ManagementClusterRoleConfig managerRole) {
        this.managerRole = managerRole;
    }
}
