package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * The canonical distributed router as the programs store it in the config store.
 */
public class DistributedRouter extends BaseDataEntity {
}
