package com.pelvanix.model.core;

/**
 * What a i layer3 domain aware offers.
 */
public interface ILayer3DomainAware extends IEntity {
    Reference getLayer3Domain();

    void setLayer3Domain(Reference layer3Domain);

    Reference getNatDomain();

    void setNatDomain(Reference natDomain);
}
