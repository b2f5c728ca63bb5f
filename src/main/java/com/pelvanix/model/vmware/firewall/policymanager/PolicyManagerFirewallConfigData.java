package com.pelvanix.model.vmware.firewall.policymanager;

import com.pelvanix.model.vmware.policymanager.core.helper.PolicyManagerSddcType;
import com.pelvanix.model.vmware.vcenter.core.FirewallConfigData;

/**
 * The canonical policy manager firewall config data as the programs store it in the config store: a
 * firewall config data (its rule sets) with the firewall's type and SDDC type.
 */
public class PolicyManagerFirewallConfigData extends FirewallConfigData {
    private String firewallType;
    private PolicyManagerSddcType sddcType;

    public String getFirewallType() {
        return firewallType;
    }

    public void setFirewallType(String firewallType) {
        this.firewallType = firewallType;
    }

    public PolicyManagerSddcType getSddcType() {
        return sddcType;
    }

    public void setSddcType(PolicyManagerSddcType sddcType) {
        this.sddcType = sddcType;
    }
}
