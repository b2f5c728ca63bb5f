package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.vmware.vcenter.ClusterComputeResource;

public class Cluster extends BaseVcEntity<ClusterComputeResource, com.pelvanix.model.core.Cluster> {
}
