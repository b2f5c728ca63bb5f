// Stand-in for com.vmware.nsx.model.EdgeClusterMember, a model class of the network manager SDK,
// which no registry serves: a data holder with only the members the project calls; what is set is
// what is read back.
package com.vmware.nsx.model;

import com.vmware.vapi.bindings.StaticStructure;

public class EdgeClusterMember implements StaticStructure {

    private String transportNodeId;

    public String getTransportNodeId() {
        return transportNodeId;
    }

    public void setTransportNodeId(String transportNodeId) {
        this.transportNodeId = transportNodeId;
    }
}
