// Stand-in for com.vmware.nsx.model.ComputeManager, a model class of the network manager SDK, which
// no registry serves: a data holder with only the members the project calls; what is set is what is
// read back.
package com.vmware.nsx.model;

import com.vmware.vapi.bindings.StaticStructure;

public class ComputeManager implements StaticStructure {

    private String id;
    private String displayName;
    private String originType;
    private String server;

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

    public String getOriginType() {
        return originType;
    }

    public void setOriginType(String originType) {
        this.originType = originType;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }
}
