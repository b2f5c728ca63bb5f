package com.pelvanix.model.velocloud;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.IpAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * A canonical SD-WAN object of the config store.
 */
public class VeloCloudLayer2Network extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.VeloCloudLayer2Network.config";
    private String backingNetwork;
    private List<Object> gatewayRouterNetworkInterfaces = new ArrayList<>();
    private List<IpAddress> networkAddresses = new ArrayList<>();

    public String getBackingNetwork() {
        return backingNetwork;
    }

    public void setBackingNetwork(String backingNetwork) {
        this.backingNetwork = backingNetwork;
    }

    public List<Object> getGatewayRouterNetworkInterfaces() {
        return gatewayRouterNetworkInterfaces;
    }

    public void setGatewayRouterNetworkInterfaces(List<Object> gatewayRouterNetworkInterfaces) {
        this.gatewayRouterNetworkInterfaces = gatewayRouterNetworkInterfaces;
    }

    public List<IpAddress> getNetworkAddresses() {
        return networkAddresses;
    }

    public void setNetworkAddresses(List<IpAddress> networkAddresses) {
        this.networkAddresses = networkAddresses;
    }
}
