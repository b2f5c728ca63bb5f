// Stand-in for com.vmware.nsx.model.IPSecVPNService, a model class of the network manager SDK,
// which no registry serves: a data holder with only the members the project calls; what is set is
// what is read back.
package com.vmware.nsx.model;

import com.vmware.vapi.bindings.StaticStructure;
import java.util.List;

public class IPSecVPNService implements StaticStructure {

    private String id;
    private String displayName;
    private String logicalRouterId;
    private Boolean enabled;
    private List<IPSecVPNPolicyRule> bypassRules;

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

    public String getLogicalRouterId() {
        return logicalRouterId;
    }

    public void setLogicalRouterId(String logicalRouterId) {
        this.logicalRouterId = logicalRouterId;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public List<IPSecVPNPolicyRule> getBypassRules() {
        return bypassRules;
    }

    public void setBypassRules(List<IPSecVPNPolicyRule> bypassRules) {
        this.bypassRules = bypassRules;
    }
}
