package com.pelvanix.model.vmware.hcx.core;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * The canonical key value as the programs store it in the config store.
 */
public class KeyValue extends BaseDataEntity {
}
