package com.pelvanix.model.core;

/**
 * Entity: vxlan layer2 network runtime.
 */
public class VxlanLayer2NetworkRuntime extends Layer2NetworkRuntime {
}
