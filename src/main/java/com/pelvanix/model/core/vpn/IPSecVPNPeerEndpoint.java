package com.pelvanix.model.core.vpn;

import com.pelvanix.model.core.IEntity;

/**
 * What a IP sec VPN peer endpoint offers.
 */
public interface IPSecVPNPeerEndpoint extends IEntity {
    String getNetworkAddress();

    String getRemotePrivateIPAddress();
}
