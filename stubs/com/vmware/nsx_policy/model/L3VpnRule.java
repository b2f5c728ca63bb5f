// Stand-in for com.vmware.nsx_policy.model.L3VpnRule, a model class of the network manager SDK,
// which no registry serves: a data holder with only the members the project calls; what is set is
// what is read back.
package com.vmware.nsx_policy.model;

import com.vmware.vapi.bindings.StaticStructure;
import java.util.List;

public class L3VpnRule implements StaticStructure {

    private String path;
    private String displayName;
    private List<L3VpnSubnet> sources;
    private List<L3VpnSubnet> destinations;
    private String action;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public List<L3VpnSubnet> getSources() {
        return sources;
    }

    public void setSources(List<L3VpnSubnet> sources) {
        this.sources = sources;
    }

    public List<L3VpnSubnet> getDestinations() {
        return destinations;
    }

    public void setDestinations(List<L3VpnSubnet> destinations) {
        this.destinations = destinations;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}
