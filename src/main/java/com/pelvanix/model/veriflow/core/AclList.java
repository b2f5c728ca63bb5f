package com.pelvanix.model.veriflow.core;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * A canonical path-verification object of the config store.
 */
public class AclList extends BaseDataEntity {
}
