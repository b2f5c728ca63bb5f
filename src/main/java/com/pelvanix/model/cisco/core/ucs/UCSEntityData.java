package com.pelvanix.model.cisco.core.ucs;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * A canonical Cisco UCS object of the config store.
 */
public class UCSEntityData extends BaseDataEntity {
}
