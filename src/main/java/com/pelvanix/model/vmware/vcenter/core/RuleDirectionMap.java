package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * The canonical rule direction map as the programs store it in the config store.
 */
public class RuleDirectionMap extends BaseDataEntity {
}
