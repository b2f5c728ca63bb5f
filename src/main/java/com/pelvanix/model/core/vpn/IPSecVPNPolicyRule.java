package com.pelvanix.model.core.vpn;

import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import java.util.Set;

/**
 * What a IP sec VPN policy rule offers.
 */
public interface IPSecVPNPolicyRule extends IEntity {
    Action getAction();

    void setAction(Action action);

    boolean getEnabled();

    void setEnabled(boolean enabled);

    Reference getIpsecVPNConfig();

    void setIpsecVPNConfig(Reference ipsecVPNConfig);

    Reference getIpsecVPNService();

    void setIpsecVPNService(Reference ipsecVPNService);

    Set<IpAddress> getLocalNetworks();

    void setLocalNetworks(Set<IpAddress> localNetworks);

    Set<IpAddress> getRemoteNetworks();

    void setRemoteNetworks(Set<IpAddress> remoteNetworks);

    void setManager(Reference value);
}
