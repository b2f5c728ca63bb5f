// Stand-in for com.vmware.nsx_policy.model.IPSecVpnRule, a model class of the network manager SDK,
// which no registry serves: a data holder with only the members the project calls; what is set is
// what is read back.
package com.vmware.nsx_policy.model;

import com.vmware.vapi.bindings.StaticStructure;
import java.util.List;

public class IPSecVpnRule implements StaticStructure {

    private String path;
    private String displayName;
    private List<IPSecVpnSubnet> sources;
    private List<IPSecVpnSubnet> destinations;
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

    public List<IPSecVpnSubnet> getSources() {
        return sources;
    }

    public void setSources(List<IPSecVpnSubnet> sources) {
        this.sources = sources;
    }

    public List<IPSecVpnSubnet> getDestinations() {
        return destinations;
    }

    public void setDestinations(List<IPSecVpnSubnet> destinations) {
        this.destinations = destinations;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}
