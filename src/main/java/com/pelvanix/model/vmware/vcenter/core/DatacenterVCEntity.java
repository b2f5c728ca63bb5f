package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.vmware.vcenter.Datacenter;

public class DatacenterVCEntity extends BaseVcEntity<Datacenter, VCDatacenterData> {
}
