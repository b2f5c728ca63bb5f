// Stand-in for com.vmware.nsx.model.LbVirtualServerStatus, a model class of the network manager
// SDK, which no registry serves: a data holder with only the members the project calls; what is set
// is what is read back.
package com.vmware.nsx.model;

import com.vmware.vapi.bindings.StaticStructure;

public class LbVirtualServerStatus implements StaticStructure {

    private String virtualServerId;
    private String status;

    public String getVirtualServerId() {
        return virtualServerId;
    }

    public void setVirtualServerId(String virtualServerId) {
        this.virtualServerId = virtualServerId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
