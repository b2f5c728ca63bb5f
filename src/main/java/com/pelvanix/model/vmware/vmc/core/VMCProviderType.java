package com.pelvanix.model.vmware.vmc.core;

/**
 * The vmc provider type values the programs name.
 */
public enum VMCProviderType {
    ;
}
