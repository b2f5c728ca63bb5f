/*
 * Layer 2 network entity for VLANs that adds only its config entity type string.
 */
package com.pelvanix.model.core;

/**
 * Entity: vlan layer2 network.
 */
public class VlanLayer2Network extends Layer2Network {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.VlanLayer2Network.config";
}
