package com.pelvanix.model.vmware.vmc.core;

/**
 * The vmc deployment type values the programs name: an SDDC's deployment_type in the VMC API
 * reference (SingleAZ, MultiAZ), named as the collector sends them.
 */
public enum VMCDeploymentType {
    SINGLE_AZ,
    MULTI_AZ;
}
