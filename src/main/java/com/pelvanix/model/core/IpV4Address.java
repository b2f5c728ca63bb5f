package com.pelvanix.model.core;

/**
 * Entity: ip v4 address.
 */
public class IpV4Address extends IpAddress {
}
