package com.pelvanix.model.core;

/**
 * An IPv4 address or prefix.
 */
public class IpV4Address extends IpAddress {
}
