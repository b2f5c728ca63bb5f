package com.pelvanix.model.velocloud;

import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.sdwan.SDWANLayer2Network;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A VeloCloud layer-2 network (an edge's VLAN segment) of the config store, with the router
 * interfaces that are its gateways.
 */
public class VeloCloudLayer2Network extends SDWANLayer2Network {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.VeloCloudLayer2Network.config";
    private Set<Reference> gatewayRouterNetworkInterfaces = new LinkedHashSet<>();

    public Set<Reference> getGatewayRouterNetworkInterfaces() {
        return gatewayRouterNetworkInterfaces;
    }

    public void setGatewayRouterNetworkInterfaces(Set<Reference> gatewayRouterNetworkInterfaces) {
        this.gatewayRouterNetworkInterfaces = gatewayRouterNetworkInterfaces;
    }
}
