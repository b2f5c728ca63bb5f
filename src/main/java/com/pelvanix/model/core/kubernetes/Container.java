package com.pelvanix.model.core.kubernetes;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * Entity: container.
 */
public class Container extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.kubernetes.Container.config";
}
