/*
 * A plain bean for the peer endpoint: the peer's network address, a remote private address and a
 * peer identifier string. Unlike the local endpoint, it holds no reference to a service. Each
 * field starts null, and each setter stores any value it is given, null included.
 */
package com.pelvanix.model.core.vpn;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.IpAddress;

/**
 * The peer (remote) endpoint of IPsec VPN sessions, as the programs store it in the config store.
 */
public class IPSecVPNPeerEndpoint extends BaseDataEntity {
    private IpAddress networkAddress;
    private IpAddress remotePrivateIPAddress;
    private String peerId;

    public IpAddress getNetworkAddress() {
        return networkAddress;
    }

    public void setNetworkAddress(IpAddress networkAddress) {
        this.networkAddress = networkAddress;
    }

    public IpAddress getRemotePrivateIPAddress() {
        return remotePrivateIPAddress;
    }

    public void setRemotePrivateIPAddress(IpAddress remotePrivateIPAddress) {
        this.remotePrivateIPAddress = remotePrivateIPAddress;
    }

    public String getPeerId() {
        return peerId;
    }

    public void setPeerId(String peerId) {
        this.peerId = peerId;
    }
}
