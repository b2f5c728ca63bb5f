package com.pelvanix.model.vrni.node;

/**
 * A collector (proxy) node of the product; the addresses it sends from are its IP addresses.
 */
public class ProxyNode extends InfraNode {
}
