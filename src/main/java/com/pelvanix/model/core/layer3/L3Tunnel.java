package com.pelvanix.model.core.layer3;

/**
 * A L3 tunnel, as a node of the layer-3 graph keyed by the tunnel's model key string.
 */
public class L3Tunnel extends L3Node {
}
