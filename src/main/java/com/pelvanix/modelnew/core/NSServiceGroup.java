package com.pelvanix.modelnew.core;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * A canonical vendor object of the config store.
 */
public class NSServiceGroup extends BaseDataEntity {
}
