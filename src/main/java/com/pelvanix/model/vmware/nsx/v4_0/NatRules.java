package com.pelvanix.model.vmware.nsx.v4_0;

import java.util.ArrayList;
import java.util.List;

/**
 * The NSX nat rules object as the collector sends it, read from JSON.
 */
public class NatRules {
    private List<NatRule> natRule = new ArrayList<>();

    public List<NatRule> getNatRule() {
        return natRule;
    }

    public void setNatRule(List<NatRule> natRule) {
        this.natRule = natRule;
    }
}
