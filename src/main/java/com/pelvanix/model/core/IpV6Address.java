package com.pelvanix.model.core;

/**
 * Entity: ip v6 address.
 */
public class IpV6Address extends IpAddress {
}
