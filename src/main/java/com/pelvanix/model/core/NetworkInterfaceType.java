package com.pelvanix.model.core;

/**
 * Values of network interface type.
 */
public enum NetworkInterfaceType {
    ETHERNET;
}
