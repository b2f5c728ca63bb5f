/*
 * Adds NSX-T detail to a layer 2 network: links to associated networks, its logical switch, uplink
 * teaming policy and a VLAN layer 2 network, plus who created it, its scope type and its switch
 * type. Every field starts null except the associated networks list. Accessors store and return
 * values exactly as passed.
 */
package com.pelvanix.model.vmware.nsxt.core;

import com.pelvanix.model.core.Layer2Network;
import com.pelvanix.model.core.ScopeType;
import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The canonical nsxt layer2 network as the programs store it in the config store.
 */
public class NSXTLayer2Network extends Layer2Network {
    /**
     * A List, so order is kept and the same Reference may appear more than once; nothing here
     * checks for repeats.
     */
    private List<Reference> associatedL2Networks = new ArrayList<>();
    /**
     * Null when never set; otherwise one of the two NSXTEntityCreator constants.
     */
    private NSXTEntityCreator creator;
    private Reference logicalSwitch;
    private ScopeType scopeType;
    private String switchType;
    private Reference uplinkTeamingPolicy;
    /**
     * A Reference to another network entity, not a VLAN id number.
     */
    private Reference vlanLayer2Network;

    public List<Reference> getAssociatedL2Networks() {
        return associatedL2Networks;
    }

    public void setAssociatedL2Networks(List<Reference> associatedL2Networks) {
        this.associatedL2Networks = associatedL2Networks;
    }

    public NSXTEntityCreator getCreator() {
        return creator;
    }

    public void setCreator(NSXTEntityCreator creator) {
        this.creator = creator;
    }

    public Reference getLogicalSwitch() {
        return logicalSwitch;
    }

    public void setLogicalSwitch(Reference logicalSwitch) {
        this.logicalSwitch = logicalSwitch;
    }

    public ScopeType getScopeType() {
        return scopeType;
    }

    public void setScopeType(ScopeType scopeType) {
        this.scopeType = scopeType;
    }

    public String getSwitchType() {
        return switchType;
    }

    public void setSwitchType(String switchType) {
        this.switchType = switchType;
    }

    public Reference getUplinkTeamingPolicy() {
        return uplinkTeamingPolicy;
    }

    public void setUplinkTeamingPolicy(Reference uplinkTeamingPolicy) {
        this.uplinkTeamingPolicy = uplinkTeamingPolicy;
    }

    public Reference getVlanLayer2Network() {
        return vlanLayer2Network;
    }

    public void setVlanLayer2Network(Reference vlanLayer2Network) {
        this.vlanLayer2Network = vlanLayer2Network;
    }

}
