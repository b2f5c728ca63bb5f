package com.pelvanix.model.vmware.vmc.core;

/**
 * The vmc deployment type values the programs name.
 */
public enum VMCDeploymentType {
    ;
}
