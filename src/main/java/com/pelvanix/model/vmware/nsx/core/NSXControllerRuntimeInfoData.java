package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * The canonical nsx controller runtime info data as the programs store it in the config store.
 */
public class NSXControllerRuntimeInfoData extends BaseDataEntity {
}
