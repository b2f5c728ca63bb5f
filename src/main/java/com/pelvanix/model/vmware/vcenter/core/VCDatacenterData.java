package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * The canonical vc datacenter data as the programs store it in the config store.
 */
public class VCDatacenterData extends BaseDataEntity {
}
