package com.pelvanix.model.core;

/**
 * What a iextended l3 domain aware offers.
 */
public interface IExtendedL3DomainAware {
    Reference getExtendedL3Domain();

    Reference getLayer3Domain();
}
