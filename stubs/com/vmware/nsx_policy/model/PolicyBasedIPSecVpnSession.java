// Stand-in for com.vmware.nsx_policy.model.PolicyBasedIPSecVpnSession, a model class of the network
// manager SDK, which no registry serves: a data holder with only the members the project calls;
// what is set is what is read back.
package com.vmware.nsx_policy.model;

import com.vmware.vapi.bindings.StaticStructure;
import java.util.List;

public class PolicyBasedIPSecVpnSession implements StaticStructure {

    private String displayName;
    private Boolean enabled;
    private String peerAddress;
    private String peerId;
    private List<IPSecVpnRule> rules;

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

    public String getPeerAddress() {
        return peerAddress;
    }

    public void setPeerAddress(String peerAddress) {
        this.peerAddress = peerAddress;
    }

    public String getPeerId() {
        return peerId;
    }

    public void setPeerId(String peerId) {
        this.peerId = peerId;
    }

    public List<IPSecVpnRule> getRules() {
        return rules;
    }

    public void setRules(List<IPSecVpnRule> rules) {
        this.rules = rules;
    }
}
