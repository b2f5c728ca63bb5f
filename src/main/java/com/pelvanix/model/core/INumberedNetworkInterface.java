package com.pelvanix.model.core;

import java.util.Set;

/**
 * What a inumbered network interface offers.
 */
public interface INumberedNetworkInterface {
    Set<IpAddress> getIpAddresses();
}
