package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * The canonical edge router cli data as the programs store it in the config store.
 */
public class EdgeRouterCLIData extends BaseDataEntity {
}
