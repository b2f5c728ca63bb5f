package com.pelvanix.model.core.vpn;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;

import java.util.HashSet;
import java.util.Set;

/**
 * The canonical IPsec VPN policy rule as the programs store it in the config store: the class of
 * the IPSEC_VPN_POLICY_RULE objects they create and cast to {@link IPSecVPNPolicyRule}.
 */
public class IPSecVPNPolicyRuleData extends BaseDataEntity implements IPSecVPNPolicyRule {
    private Action action;
    private boolean enabled;
    private Reference ipsecVPNConfig;
    private Reference ipsecVPNService;
    private Set<IpAddress> localNetworks = new HashSet<>();
    private Set<IpAddress> remoteNetworks = new HashSet<>();

    @Override
    public Action getAction() {
        return action;
    }

    @Override
    public void setAction(Action action) {
        this.action = action;
    }

    @Override
    public boolean getEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public Reference getIpsecVPNConfig() {
        return ipsecVPNConfig;
    }

    @Override
    public void setIpsecVPNConfig(Reference ipsecVPNConfig) {
        this.ipsecVPNConfig = ipsecVPNConfig;
    }

    @Override
    public Reference getIpsecVPNService() {
        return ipsecVPNService;
    }

    @Override
    public void setIpsecVPNService(Reference ipsecVPNService) {
        this.ipsecVPNService = ipsecVPNService;
    }

    @Override
    public Set<IpAddress> getLocalNetworks() {
        return localNetworks;
    }

    @Override
    public void setLocalNetworks(Set<IpAddress> localNetworks) {
        this.localNetworks = localNetworks;
    }

    @Override
    public Set<IpAddress> getRemoteNetworks() {
        return remoteNetworks;
    }

    @Override
    public void setRemoteNetworks(Set<IpAddress> remoteNetworks) {
        this.remoteNetworks = remoteNetworks;
    }
}
