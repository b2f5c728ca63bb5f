/*
 * Layer-3 graph node for a VPN session, pointing by reference to the single VPN service it belongs
 * to.
 */
package com.pelvanix.model.core.layer3;

import com.pelvanix.model.core.Reference;

/**
 * Entity: L3 VPN session node.
 */
public class L3VPNSessionNode extends L3Node {
    private Reference vpnService;

    public Reference getVpnService() {
        return vpnService;
    }

    public void setVpnService(Reference vpnService) {
        this.vpnService = vpnService;
    }
}
