package com.pelvanix.model.core;

import java.util.Set;

/**
 * What a i numbered network interface offers.
 */
public interface INumberedNetworkInterface extends IEntity {
    Set<IpAddress> getIpAddresses();
}
