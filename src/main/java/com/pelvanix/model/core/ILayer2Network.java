/*
 * Declares the read side of a layer-2 network: its VLAN backing network and backing kind, bridged
 * networks, gateways both as references and as strings, layer-3 and extended layer-3 domains,
 * addresses and numbered interfaces. It also declares two nested enums.
 */
package com.pelvanix.model.core;

import java.util.Set;

/**
 * What a i layer2 network offers.
 */
public interface ILayer2Network extends IEntity {
    VlanBackingNetwork getBackingNetwork();

    BackingNetworkType getBackingNetworkType();

    Set<Reference> getBridgedNetworks();

    Reference getExtendedL3Domain();

    Set<Reference> getGatewayEntities();

    Set<String> getGateways();

    Reference getLayer3Domain();

    Set<IpAddress> getNetworkAddresses();

    Set<Reference> getNumberedNetworkInterfaces();

    public enum BackingNetworkType {
        VIRTUAL_WIRE,
        VLAN,
        PHYSICAL_VXLAN,
        POLICYSEGMENT,
        NONE;

    }

    public enum VirtualWireType {
        VXLAN;

    }
}
