// Stand-in for com.vmware.nsx_policy.model.L3VpnContext, a model class of the network manager SDK,
// which no registry serves: a data holder with only the members the project calls; what is set is
// what is read back.
package com.vmware.nsx_policy.model;

import com.vmware.vapi.bindings.StaticStructure;
import java.util.List;

public class L3VpnContext implements StaticStructure {

    private String displayName;
    private Boolean enabled;
    private String parentPath;
    private List<L3VpnRule> bypassRules;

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

    public String getParentPath() {
        return parentPath;
    }

    public void setParentPath(String parentPath) {
        this.parentPath = parentPath;
    }

    public List<L3VpnRule> getBypassRules() {
        return bypassRules;
    }

    public void setBypassRules(List<L3VpnRule> bypassRules) {
        this.bypassRules = bypassRules;
    }
}
