package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.vmware.vcenter.Datacenter;

/**
 * What a store program receives: the Datacenter payload of an SDM, parsed into its vendor object, and
 * the VCDatacenterData built from it.
 */
public class DatacenterVCEntity extends BaseVcEntity<Datacenter, VCDatacenterData> {
}
