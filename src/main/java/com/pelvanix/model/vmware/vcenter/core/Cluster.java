package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.vmware.vcenter.ClusterComputeResource;

/**
 * What a store program receives: the ClusterComputeResource payload of an SDM, parsed into its vendor object, and
 * the Cluster built from it.
 */
public class Cluster extends BaseVcEntity<ClusterComputeResource, com.pelvanix.model.core.Cluster> {
}
