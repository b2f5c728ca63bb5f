package com.pelvanix.model.core.system;

/**
 * A data component, as part of the model.
 */
public class DataComponent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.system.DataComponent.config";
    private boolean container;

    public boolean isContainer() {
        return container;
    }

    public void setContainer(boolean container) {
        this.container = container;
    }
}
