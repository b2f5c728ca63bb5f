/*
 * Holds one policy-based IPsec VPN session of a policy manager as a mutable bean, with the tunnel,
 * service, endpoints and rules as Reference values. policyRules starts as an empty HashSet and its
 * setter stores the caller's set itself, not a copy; every other field is null until set.
 */
package com.pelvanix.model.vmware.policymanager.ipsecvpn;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.vpn.PolicyBasedIPSecVPNSession;
import com.pelvanix.model.vmware.policymanager.core.helper.PolicyManagerSddcType;
import java.util.HashSet;
import java.util.Set;

/**
 * The canonical policy manager policy based ip sec vpn session as the programs store it in the config store.
 */
public class PolicyManagerPolicyBasedIPSecVPNSession extends BaseDataEntity implements PolicyBasedIPSecVPNSession {
    private Reference ipSecVPNTunnel;
    private Reference ipsecVPNService;
    /**
     * A boxed Boolean, so it has three states: null when never set, true or false; unboxing a null
     * result into a boolean throws a NullPointerException, so callers check for null first.
     */
    private Boolean isEnabled;
    private Reference localEndpoint;
    private Reference peerEndpoint;
    /**
     * Rules are kept by reference; adding one equal to one already present leaves the set
     * unchanged.
     */
    private Set<Reference> policyRules = new HashSet<>();
    /**
     * ONPREM or VMC, or null when never set.
     */
    private PolicyManagerSddcType sddcType;

    public Reference getIpSecVPNTunnel() {
        return ipSecVPNTunnel;
    }

    public void setIpSecVPNTunnel(Reference ipSecVPNTunnel) {
        this.ipSecVPNTunnel = ipSecVPNTunnel;
    }

    public Reference getIpsecVPNService() {
        return ipsecVPNService;
    }

    public void setIpsecVPNService(Reference ipsecVPNService) {
        this.ipsecVPNService = ipsecVPNService;
    }

    public Boolean getIsEnabled() {
        return isEnabled;
    }

    public void setIsEnabled(Boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public Reference getLocalEndpoint() {
        return localEndpoint;
    }

    public void setLocalEndpoint(Reference localEndpoint) {
        this.localEndpoint = localEndpoint;
    }

    public Reference getPeerEndpoint() {
        return peerEndpoint;
    }

    public void setPeerEndpoint(Reference peerEndpoint) {
        this.peerEndpoint = peerEndpoint;
    }

    public Set<Reference> getPolicyRules() {
        return policyRules;
    }

    public void setPolicyRules(Set<Reference> policyRules) {
        this.policyRules = policyRules;
    }

    public PolicyManagerSddcType getSddcType() {
        return sddcType;
    }

    public void setSddcType(PolicyManagerSddcType sddcType) {
        this.sddcType = sddcType;
    }
}
