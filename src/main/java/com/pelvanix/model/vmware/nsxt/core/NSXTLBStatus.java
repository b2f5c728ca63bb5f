package com.pelvanix.model.vmware.nsxt.core;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * The canonical nsxtlb status as the programs store it in the config store.
 */
public class NSXTLBStatus extends BaseDataEntity {
}
