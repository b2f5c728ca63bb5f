// Stand-in for com.vmware.nsx_policy.model.IGMPTypeServiceEntry, a model class of the network
// manager SDK, which no registry serves: a data holder with only the members the project calls;
// what is set is what is read back.
package com.vmware.nsx_policy.model;

import com.vmware.vapi.bindings.StaticStructure;

public class IGMPTypeServiceEntry implements StaticStructure {

    private String id;
    private String path;
    private String resourceType;
    private String displayName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
