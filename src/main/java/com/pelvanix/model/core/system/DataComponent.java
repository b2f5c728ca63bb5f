package com.pelvanix.model.core.system;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * Entity: data component.
 */
public class DataComponent extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.system.DataComponent.config";

    private boolean container;

    public boolean isContainer() {
        return container;
    }

    public void setContainer(boolean container) {
        this.container = container;
    }
}
