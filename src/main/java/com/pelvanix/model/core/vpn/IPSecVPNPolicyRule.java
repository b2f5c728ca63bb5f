/*
 * A bean for a policy rule: an action, an on/off flag, references to a VPN config and a VPN
 * service, and two address sets for the local and remote networks. The sets start empty, and their
 * getters return the stored set itself, so a caller can add or remove networks in place.
 */
package com.pelvanix.model.core.vpn;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * An IPsec VPN policy (or bypass) rule: what it does with traffic between its local and remote
 * networks, as the programs store it in the config store.
 */
public class IPSecVPNPolicyRule extends BaseDataEntity {
    private Action action;
    /**
     * This is a primitive boolean, so a rule never has an unset state: a new rule reads as
     * disabled (false) until setEnabled(true) is called.
     */
    private boolean enabled;
    private Reference ipsecVPNConfig;
    private Reference ipsecVPNService;
    private Set<IpAddress> localNetworks = new HashSet<>();
    private Set<IpAddress> remoteNetworks = new HashSet<>();

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Reference getIpsecVPNConfig() {
        return ipsecVPNConfig;
    }

    public void setIpsecVPNConfig(Reference ipsecVPNConfig) {
        this.ipsecVPNConfig = ipsecVPNConfig;
    }

    public Reference getIpsecVPNService() {
        return ipsecVPNService;
    }

    public void setIpsecVPNService(Reference ipsecVPNService) {
        this.ipsecVPNService = ipsecVPNService;
    }

    public Set<IpAddress> getLocalNetworks() {
        return localNetworks;
    }

    /**
     * This keeps the caller's set itself, not a copy; passing null makes getLocalNetworks return
     * null instead of an empty set.
     */
    public void setLocalNetworks(Set<IpAddress> localNetworks) {
        this.localNetworks = localNetworks;
    }

    public Set<IpAddress> getRemoteNetworks() {
        return remoteNetworks;
    }

    public void setRemoteNetworks(Set<IpAddress> remoteNetworks) {
        this.remoteNetworks = remoteNetworks;
    }
}
