/*
 * Stores one policy-based IPsec VPN session: references to its service, tunnel, and local and peer
 * endpoints, an enabled flag, and the set of policy rules it carries.
 */
package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.vpn.PolicyBasedIPSecVPNSession;
import java.util.HashSet;
import java.util.Set;

/**
 * The canonical nsx policy based ip sec vpn session as the programs store it in the config store.
 */
public class NSXPolicyBasedIPSecVPNSession extends BaseDataEntity implements PolicyBasedIPSecVPNSession {
    private Reference ipSecVPNTunnel;
    private Reference ipsecVPNService;
    /**
     * Because the field is named isEnabled, its accessors are isIsEnabled and setIsEnabled, which
     * bean-based serializers read as a property called isEnabled.
     */
    private boolean isEnabled;
    private Reference localEndpoint;
    private Reference peerEndpoint;
    private Set<Reference> policyRules = new HashSet<>();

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

    public boolean isIsEnabled() {
        return isEnabled;
    }

    public void setIsEnabled(boolean isEnabled) {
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

    /**
     * Adds to the set returned by getPolicyRules; after setPolicyRules, that is the caller's own
     * set, and equal references are stored only once.
     */
    public void addPolicyRule(Reference value) {
        getPolicyRules().add(value);
    }
}
