package com.pelvanix.model.core.vpn;

/**
 * What a ipsec vpnpeer endpoint offers.
 */
public interface IPSecVPNPeerEndpoint {
    String getNetworkAddress();

    String getRemotePrivateIPAddress();
}
