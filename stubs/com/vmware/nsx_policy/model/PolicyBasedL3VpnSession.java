// Stand-in for com.vmware.nsx_policy.model.PolicyBasedL3VpnSession, a model class of the network
// manager SDK, which no registry serves: a data holder with only the members the project calls;
// what is set is what is read back.
package com.vmware.nsx_policy.model;

import com.vmware.vapi.bindings.StaticStructure;
import java.util.List;

public class PolicyBasedL3VpnSession implements StaticStructure {

    private List<L3VpnRule> rules;

    public List<L3VpnRule> getRules() {
        return rules;
    }

    public void setRules(List<L3VpnRule> rules) {
        this.rules = rules;
    }
}
