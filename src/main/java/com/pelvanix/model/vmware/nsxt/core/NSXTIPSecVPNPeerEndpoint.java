package com.pelvanix.model.vmware.nsxt.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.IpAddress;

/**
 * The canonical nsxtip sec vpn peer endpoint as the programs store it in the config store.
 */
public class NSXTIPSecVPNPeerEndpoint extends BaseDataEntity {
    private String authenticationMode;
    private IpAddress networkAddress;
    private String peerId;

    public String getAuthenticationMode() {
        return authenticationMode;
    }

    public void setAuthenticationMode(String authenticationMode) {
        this.authenticationMode = authenticationMode;
    }

    public IpAddress getNetworkAddress() {
        return networkAddress;
    }

    public void setNetworkAddress(IpAddress networkAddress) {
        this.networkAddress = networkAddress;
    }

    public String getPeerId() {
        return peerId;
    }

    public void setPeerId(String peerId) {
        this.peerId = peerId;
    }
}
