package com.pelvanix.model.core.vpn;

import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;

/**
 * What a IP sec VPN session offers.
 */
public interface IPSecVPNSession extends IEntity {
    Reference getIpSecVPNTunnel();

    Reference getIpsecVPNService();

    Reference getLocalEndpoint();

    Reference getPeerEndpoint();
}
