// Stand-in for com.vmware.nsx_policy.model.IPSecVpnService, a model class of the network manager
// SDK, which no registry serves: a data holder with only the members the project calls; what is set
// is what is read back.
package com.vmware.nsx_policy.model;

import com.vmware.vapi.bindings.StaticStructure;
import java.util.List;

public class IPSecVpnService implements StaticStructure {

    private String displayName;
    private Boolean enabled;
    private List<IPSecVpnRule> bypassRules;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public List<IPSecVpnRule> getBypassRules() {
        return bypassRules;
    }

    public void setBypassRules(List<IPSecVpnRule> bypassRules) {
        this.bypassRules = bypassRules;
    }
}
