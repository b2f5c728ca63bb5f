// Stand-in for com.vmware.nsx.model.TransportZone, a model class of the network manager SDK, which
// no registry serves: a data holder with only the members the project calls; what is set is what is
// read back.
package com.vmware.nsx.model;

import com.vmware.vapi.bindings.StaticStructure;
import java.util.List;

public class TransportZone implements StaticStructure {

    private String id;
    private String displayName;
    private String hostSwitchName;
    private String hostSwitchMode;
    private String transportType;
    private List<String> uplinkTeamingPolicyNames;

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

    public String getHostSwitchName() {
        return hostSwitchName;
    }

    public void setHostSwitchName(String hostSwitchName) {
        this.hostSwitchName = hostSwitchName;
    }

    public String getHostSwitchMode() {
        return hostSwitchMode;
    }

    public void setHostSwitchMode(String hostSwitchMode) {
        this.hostSwitchMode = hostSwitchMode;
    }

    public String getTransportType() {
        return transportType;
    }

    public void setTransportType(String transportType) {
        this.transportType = transportType;
    }

    public List<String> getUplinkTeamingPolicyNames() {
        return uplinkTeamingPolicyNames;
    }

    public void setUplinkTeamingPolicyNames(List<String> uplinkTeamingPolicyNames) {
        this.uplinkTeamingPolicyNames = uplinkTeamingPolicyNames;
    }
}
