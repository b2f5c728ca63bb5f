/*
 * Publish model for a vSphere VM that adds the manager ID, stored as vcUUID, and the VM's resource
 * ID to the fields of BaseEntity.
 */
package com.pelvanix.programs.publish.model;

public class VSphereVM extends BaseEntity {
    private String vcUUID;
    // Resource ID of VM
    private String resourceId;

    public String getVcUUID() {
        return vcUUID;
    }

    public void setVcUUID(String vcUUID) {
        this.vcUUID = vcUUID;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

}
