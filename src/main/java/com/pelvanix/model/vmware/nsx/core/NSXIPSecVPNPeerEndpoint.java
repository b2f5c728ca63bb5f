package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.vpn.IPSecVPNPeerEndpoint;
import com.pelvanix.model.core.Reference;

/**
 * The canonical nsxip sec vpn peer endpoint as the programs store it in the config store.
 */
public class NSXIPSecVPNPeerEndpoint extends IPSecVPNPeerEndpoint {
    private String authenticationMode;
    private Reference ipsecVPNConfig;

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
}
