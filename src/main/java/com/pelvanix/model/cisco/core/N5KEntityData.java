package com.pelvanix.model.cisco.core;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * A canonical physical switch object of the config store.
 */
public class N5KEntityData extends BaseDataEntity {
}
