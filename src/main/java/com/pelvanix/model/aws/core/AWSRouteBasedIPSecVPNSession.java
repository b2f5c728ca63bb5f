/*
 * Represents a route-based IPsec VPN session through references: the service it belongs to, its
 * local and peer endpoints, its tunnel and its tunnel ports. It is a data entity that also
 * implements IPSecVPNSession, so it can be handled through that interface. Every link is stored as
 * a reference to another object and starts null.
 */
package com.pelvanix.model.aws.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.vpn.IPSecVPNSession;
import com.pelvanix.model.core.Reference;

/**
 * A canonical AWS object of the config store.
 */
public class AWSRouteBasedIPSecVPNSession extends BaseDataEntity implements IPSecVPNSession {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.AWSRouteBasedIPSecVPNSession.config";
    private Reference ipSecVPNTunnel;
    /**
     * Uses the same field name as AWSGatewayRoutingFunction and links the session to its VPN
     * service.
     */
    private Reference ipsecVPNService;
    private Reference localEndpoint;
    private Reference peerEndpoint;
    private Reference tunnelPorts;

    public Reference getIpSecVPNTunnel() {
        return ipSecVPNTunnel;
    }

    public void setIpSecVPNTunnel(Reference ipSecVPNTunnel) {
        this.ipSecVPNTunnel = ipSecVPNTunnel;
    }

    public Reference getIpsecVPNService() {
        return ipsecVPNService;
    }

    public void setIpsecVPNService(Reference ipsecVPNService) {
        this.ipsecVPNService = ipsecVPNService;
    }

    public Reference getLocalEndpoint() {
        return localEndpoint;
    }

    public void setLocalEndpoint(Reference localEndpoint) {
        this.localEndpoint = localEndpoint;
    }

    public Reference getPeerEndpoint() {
        return peerEndpoint;
    }

    public void setPeerEndpoint(Reference peerEndpoint) {
        this.peerEndpoint = peerEndpoint;
    }

    public Reference getTunnelPorts() {
        return tunnelPorts;
    }

    public void setTunnelPorts(Reference tunnelPorts) {
        this.tunnelPorts = tunnelPorts;
    }
}
