package com.pelvanix.model.vmware.nsxt;

import java.util.ArrayList;
import java.util.List;

/**
 * The NSX-T nsxt firewall config object as the collector sends it, read from JSON.
 */
public class NSXTFirewallConfig {
    private List<NSXTFirewallRule> fwRule = new ArrayList<>();

    public List<NSXTFirewallRule> getFwRule() {
        return fwRule;
    }

    public void setFwRule(List<NSXTFirewallRule> fwRule) {
        this.fwRule = fwRule;
    }
}
