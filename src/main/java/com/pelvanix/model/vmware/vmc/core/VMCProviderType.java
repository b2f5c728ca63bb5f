package com.pelvanix.model.vmware.vmc.core;

/**
 * The vmc provider type values the programs name: an SDDC's provider in the VMC API reference,
 * named as the collector sends them.
 */
public enum VMCProviderType {
    AWS,
    ZEROCLOUD;
}
