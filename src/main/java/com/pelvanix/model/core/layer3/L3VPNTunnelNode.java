/*
 * Layer-3 graph node for a VPN tunnel that may link several VPN services and sessions. Each link
 * is kept in a Reference set that starts empty and keeps insertion order.
 */
package com.pelvanix.model.core.layer3;

import com.pelvanix.model.core.Reference;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: L3 VPN tunnel node.
 */
public class L3VPNTunnelNode extends L3Node {
    private Set<Reference> vpnServices = new LinkedHashSet<>();
    private Set<Reference> vpnSessions = new LinkedHashSet<>();

    public Set<Reference> getVpnServices() {
        return vpnServices;
    }

    public void setVpnServices(Set<Reference> vpnServices) {
        this.vpnServices = vpnServices;
    }

    public Set<Reference> getVpnSessions() {
        return vpnSessions;
    }

    public void setVpnSessions(Set<Reference> vpnSessions) {
        this.vpnSessions = vpnSessions;
    }
}
