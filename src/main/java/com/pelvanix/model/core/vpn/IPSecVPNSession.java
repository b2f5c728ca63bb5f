package com.pelvanix.model.core.vpn;

import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;

/**
 * What a ipsec vpnsession offers.
 */
public interface IPSecVPNSession extends IEntity {
    Reference getIpSecVPNTunnel();

    Reference getIpsecVPNService();

    Reference getLocalEndpoint();

    Reference getPeerEndpoint();
}
