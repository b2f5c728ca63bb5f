/*
 * Describes one transport zone: its type, the host switches it is tied to along with a host switch
 * name and mode, and the uplink teaming policies it references. The fields are independent and are
 * set only through accessors.
 */
package com.pelvanix.model.vmware.nsxt.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * The canonical nsxt transport zone as the programs store it in the config store.
 */
public class NSXTTransportZone extends BaseDataEntity {
    /**
     * A set of references sits beside the single hostSwitchName and hostSwitchMode strings;
     * nothing here ties that name or mode to any one reference in the set.
     */
    private Set<Reference> hostSwitch = new HashSet<>();
    private String hostSwitchName;
    private String type;
    private String hostSwitchMode;
    /**
     * Starts empty, and the getter returns this live set.
     */
    private Set<Reference> uplinkTeamingPolicies = new HashSet<>();

    public Set<Reference> getHostSwitch() {
        return hostSwitch;
    }

    public void setHostSwitch(Set<Reference> hostSwitch) {
        this.hostSwitch = hostSwitch;
    }

    public String getHostSwitchName() {
        return hostSwitchName;
    }

    public void setHostSwitchName(String hostSwitchName) {
        this.hostSwitchName = hostSwitchName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Set<Reference> getUplinkTeamingPolicies() {
        return uplinkTeamingPolicies;
    }

    public void setUplinkTeamingPolicies(Set<Reference> uplinkTeamingPolicies) {
        this.uplinkTeamingPolicies = uplinkTeamingPolicies;
    }

    public String getHostSwitchMode() {
        return hostSwitchMode;
    }

    public void setHostSwitchMode(String hostSwitchMode) {
        this.hostSwitchMode = hostSwitchMode;
    }
}
