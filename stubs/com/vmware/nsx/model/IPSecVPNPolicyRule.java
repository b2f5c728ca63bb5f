// Stand-in for com.vmware.nsx.model.IPSecVPNPolicyRule, a model class of the network manager SDK,
// which no registry serves: a data holder with only the members the project calls; what is set is
// what is read back.
package com.vmware.nsx.model;

import com.vmware.vapi.bindings.StaticStructure;
import java.util.List;

public class IPSecVPNPolicyRule implements StaticStructure {

    private String id;
    private String displayName;
    private List<IPSecVPNPolicySubnet> sources;
    private List<IPSecVPNPolicySubnet> destinations;
    private String action;
    private Boolean enabled;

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

    public List<IPSecVPNPolicySubnet> getSources() {
        return sources;
    }

    public void setSources(List<IPSecVPNPolicySubnet> sources) {
        this.sources = sources;
    }

    public List<IPSecVPNPolicySubnet> getDestinations() {
        return destinations;
    }

    public void setDestinations(List<IPSecVPNPolicySubnet> destinations) {
        this.destinations = destinations;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }
}
