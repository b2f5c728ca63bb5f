package com.pelvanix.model.core;

/**
 * An IP address or prefix.
 */
public class IpAddress {
}
