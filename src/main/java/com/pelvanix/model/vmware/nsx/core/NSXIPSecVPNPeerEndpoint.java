package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;

/**
 * The canonical nsxip sec vpn peer endpoint as the programs store it in the config store.
 */
public class NSXIPSecVPNPeerEndpoint extends BaseDataEntity {
    private String authenticationMode;
    private Reference ipsecVPNConfig;
    private String peerId;
    private IpAddress networkAddress;

    public String getAuthenticationMode() {
        return authenticationMode;
    }

    public void setAuthenticationMode(String authenticationMode) {
        this.authenticationMode = authenticationMode;
    }

    public Reference getIpsecVPNConfig() {
        return ipsecVPNConfig;
    }

    public void setIpsecVPNConfig(Reference ipsecVPNConfig) {
        this.ipsecVPNConfig = ipsecVPNConfig;
    }

    public String getPeerId() {
        return peerId;
    }

    public void setPeerId(String peerId) {
        this.peerId = peerId;
    }

    public IpAddress getNetworkAddress() {
        return networkAddress;
    }

    public void setNetworkAddress(IpAddress networkAddress) {
        this.networkAddress = networkAddress;
    }
}
