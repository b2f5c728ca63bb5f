package com.pelvanix.model.core;

/**
 * What a i extended L3 domain aware offers.
 */
public interface IExtendedL3DomainAware {
    Reference getExtendedL3Domain();

    Reference getLayer3Domain();
}
