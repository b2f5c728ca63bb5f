/*
 * Describes the routing of a gateway: its routes, the gateways directly connected to it, and
 * references to its VPC and IPsec VPN service. Both sets are LinkedHashSets, so iteration follows
 * insertion order and equal entries are stored once.
 */
package com.pelvanix.model.aws.core;

import java.util.Set;
import java.util.LinkedHashSet;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.routing.GatewayRoute;
import java.util.ArrayList;
import java.util.List;

/**
 * A canonical AWS object of the config store.
 */
public class AWSGatewayRoutingFunction extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.AWSGatewayRoutingFunction.config";
    private Set<Reference> directlyConnectedGateways = new LinkedHashSet<>();
    private Reference ipsecVPNService;
    /**
     * Routes keep the order they were added in, but whether two routes count as duplicates depends
     * on how GatewayRoute defines equality; without an override of equals, two routes that look
     * alike are both kept.
     */
    private Set<GatewayRoute> routes = new LinkedHashSet<>();
    private Reference vpc;

    public Set<Reference> getDirectlyConnectedGateways() {
        return directlyConnectedGateways;
    }

    public void setDirectlyConnectedGateways(Set<Reference> directlyConnectedGateways) {
        this.directlyConnectedGateways = directlyConnectedGateways;
    }

    public Reference getIpsecVPNService() {
        return ipsecVPNService;
    }

    public void setIpsecVPNService(Reference ipsecVPNService) {
        this.ipsecVPNService = ipsecVPNService;
    }

    public Set<GatewayRoute> getRoutes() {
        return routes;
    }

    public void setRoutes(Set<GatewayRoute> routes) {
        this.routes = routes;
    }

    public Reference getVpc() {
        return vpc;
    }

    public void setVpc(Reference vpc) {
        this.vpc = vpc;
    }
}
