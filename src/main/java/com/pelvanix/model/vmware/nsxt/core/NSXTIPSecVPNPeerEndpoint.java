package com.pelvanix.model.vmware.nsxt.core;

import com.pelvanix.model.core.vpn.IPSecVPNPeerEndpoint;

/**
 * The canonical nsxtip sec vpn peer endpoint as the programs store it in the config store.
 */
public class NSXTIPSecVPNPeerEndpoint extends IPSecVPNPeerEndpoint {
    private String authenticationMode;

    public String getAuthenticationMode() {
        return authenticationMode;
    }

    public void setAuthenticationMode(String authenticationMode) {
        this.authenticationMode = authenticationMode;
    }
}
