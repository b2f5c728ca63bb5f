// Stand-in for com.vmware.nsx.model.TransportZoneEndPoint, a model class of the network manager
// SDK, which no registry serves: a data holder with only the members the project calls; what is set
// is what is read back.
package com.vmware.nsx.model;

import com.vmware.vapi.bindings.StaticStructure;

public class TransportZoneEndPoint implements StaticStructure {

    private String transportZoneId;

    public String getTransportZoneId() {
        return transportZoneId;
    }

    public void setTransportZoneId(String transportZoneId) {
        this.transportZoneId = transportZoneId;
    }
}
