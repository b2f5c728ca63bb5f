// Stand-in for com.vmware.nsx.model.TransportNode, a model class of the network manager SDK, which
// no registry serves: a data holder with only the members the project calls; what is set is what is
// read back.
package com.vmware.nsx.model;

import com.vmware.vapi.bindings.StaticStructure;
import com.vmware.vapi.bindings.Structure;
import java.util.List;

public class TransportNode implements StaticStructure {

    private String id;
    private String displayName;
    private String maintenanceMode;
    private List<TransportZoneEndPoint> transportZoneEndpoints;
    private Structure hostSwitchSpec;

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

    public String getMaintenanceMode() {
        return maintenanceMode;
    }

    public void setMaintenanceMode(String maintenanceMode) {
        this.maintenanceMode = maintenanceMode;
    }

    public List<TransportZoneEndPoint> getTransportZoneEndpoints() {
        return transportZoneEndpoints;
    }

    public void setTransportZoneEndpoints(List<TransportZoneEndPoint> transportZoneEndpoints) {
        this.transportZoneEndpoints = transportZoneEndpoints;
    }

    public Structure getHostSwitchSpec() {
        return hostSwitchSpec;
    }

    public void setHostSwitchSpec(Structure hostSwitchSpec) {
        this.hostSwitchSpec = hostSwitchSpec;
    }
}
