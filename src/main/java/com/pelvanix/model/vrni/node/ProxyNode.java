package com.pelvanix.model.vrni.node;

public class ProxyNode {
}
