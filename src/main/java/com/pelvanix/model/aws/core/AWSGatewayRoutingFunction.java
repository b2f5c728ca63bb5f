package com.pelvanix.model.aws.core;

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
    private List<Reference> directlyConnectedGateways = new ArrayList<>();
    private Reference ipsecVPNService;
    private List<GatewayRoute> routes = new ArrayList<>();
    private Reference vpc;

    public List<Reference> getDirectlyConnectedGateways() {
        return directlyConnectedGateways;
    }

    public void setDirectlyConnectedGateways(List<Reference> directlyConnectedGateways) {
        this.directlyConnectedGateways = directlyConnectedGateways;
    }

    public Reference getIpsecVPNService() {
        return ipsecVPNService;
    }

    public void setIpsecVPNService(Reference ipsecVPNService) {
        this.ipsecVPNService = ipsecVPNService;
    }

    public List<GatewayRoute> getRoutes() {
        return routes;
    }

    public void setRoutes(List<GatewayRoute> routes) {
        this.routes = routes;
    }

    public Reference getVpc() {
        return vpc;
    }

    public void setVpc(Reference vpc) {
        this.vpc = vpc;
    }
}
