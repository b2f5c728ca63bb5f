package com.pelvanix.model.core;

/**
 * Entity: ip V6 address.
 */
public class IpV6Address extends IpAddress {
}
