/*
 * Holds one policy-based IPSec VPN session as a BaseDataEntity that also implements
 * PolicyBasedIPSecVPNSession. It stores References to its tunnel, VPN service, local and peer
 * endpoints and policy rules, and an enabled flag. All fields are plain properties with no checks
 * between them.
 */
package com.pelvanix.model.vmware.nsxt.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.vpn.PolicyBasedIPSecVPNSession;
import java.util.HashSet;
import java.util.Set;

/**
 * The canonical nsxt policy based ip sec vpn session as the programs store it in the config store.
 */
public class NSXTPolicyBasedIPSecVPNSession extends BaseDataEntity implements PolicyBasedIPSecVPNSession {
    private Reference ipSecVPNTunnel;
    private Reference ipsecVPNService;
    private Reference localEndpoint;
    private Reference peerEndpoint;
    /**
     * A Boolean object, so it has three states: null when never set, true or false. Unboxing a
     * null getIsEnabled() result into a boolean throws NullPointerException.
     */
    private Boolean isEnabled;
    /**
     * Starts empty and is returned live; setPolicyRules puts in the caller's set itself, and a
     * null set is kept as null.
     */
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

    public Boolean getIsEnabled() {
        return isEnabled;
    }

    public void setIsEnabled(Boolean isEnabled) {
        this.isEnabled = isEnabled;
    }
}
