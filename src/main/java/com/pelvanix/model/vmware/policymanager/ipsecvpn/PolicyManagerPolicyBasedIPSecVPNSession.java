package com.pelvanix.model.vmware.policymanager.ipsecvpn;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

public class PolicyManagerPolicyBasedIPSecVPNSession extends BaseDataEntity {
    private Reference ipSecVPNTunnel;
    private Reference ipsecVPNService;
    private String isEnabled;
    private Reference localEndpoint;
    private Reference peerEndpoint;
    private Set<Reference> policyRules = new HashSet<>();
    private String sddcType;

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

    public String getIsEnabled() {
        return isEnabled;
    }

    public void setIsEnabled(String isEnabled) {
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

    public String getSddcType() {
        return sddcType;
    }

    public void setSddcType(String sddcType) {
        this.sddcType = sddcType;
    }
}
