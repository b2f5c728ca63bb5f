// Stand-in for com.vmware.nsx.model.LogicalPortOperationalStatus, a model class of the network
// manager SDK, which no registry serves: a data holder with only the members the project calls;
// what is set is what is read back.
package com.vmware.nsx.model;

import com.vmware.vapi.bindings.StaticStructure;

public class LogicalPortOperationalStatus implements StaticStructure {

    private String logicalPortId;
    private String status;

    public String getLogicalPortId() {
        return logicalPortId;
    }

    public void setLogicalPortId(String logicalPortId) {
        this.logicalPortId = logicalPortId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
