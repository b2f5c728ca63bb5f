// Stand-in for com.vmware.nsx.model.PolicyBasedIPSecVPNSession, a model class of the network
// manager SDK, which no registry serves: a data holder with only the members the project calls;
// what is set is what is read back.
package com.vmware.nsx.model;

import com.vmware.vapi.bindings.StaticStructure;
import java.util.List;

public class PolicyBasedIPSecVPNSession implements StaticStructure {

    private String id;
    private String displayName;
    private String ipsecVpnServiceId;
    private List<IPSecVPNPolicyRule> policyRules;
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

    public String getIpsecVpnServiceId() {
        return ipsecVpnServiceId;
    }

    public void setIpsecVpnServiceId(String ipsecVpnServiceId) {
        this.ipsecVpnServiceId = ipsecVpnServiceId;
    }

    public List<IPSecVPNPolicyRule> getPolicyRules() {
        return policyRules;
    }

    public void setPolicyRules(List<IPSecVPNPolicyRule> policyRules) {
        this.policyRules = policyRules;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }
}
