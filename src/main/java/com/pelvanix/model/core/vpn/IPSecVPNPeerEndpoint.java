package com.pelvanix.model.core.vpn;

import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.IEntity;

/**
 * What a IP sec VPN peer endpoint offers.
 */
public interface IPSecVPNPeerEndpoint extends IEntity {
    IpAddress getNetworkAddress();

    void setNetworkAddress(IpAddress networkAddress);

    IpAddress getRemotePrivateIPAddress();

    void setRemotePrivateIPAddress(IpAddress remotePrivateIPAddress);

    String getPeerId();

    void setPeerId(String peerId);

    void setManager(Reference manager);
}
