package com.pelvanix.model.core;

/**
 * Entity: vlan layer2 network runtime.
 */
public class VlanLayer2NetworkRuntime extends Layer2NetworkRuntime {
}
