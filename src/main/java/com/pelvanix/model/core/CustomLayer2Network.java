package com.pelvanix.model.core;

/**
 * Entity: custom layer2 network, the link made between two router interfaces; a layer-2 network
 * whose numbered network interfaces are those two.
 */
public class CustomLayer2Network extends Layer2Network {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.CustomLayer2Network.config";
}
