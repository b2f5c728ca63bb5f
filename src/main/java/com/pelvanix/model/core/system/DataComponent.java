/*
 * Mutable bean that holds a component's name, model key and container flag, plus a type-name
 * constant; the model's containers and leaves extend it.
 */
package com.pelvanix.model.core.system;

/**
 * A data component, as part of the model.
 */
public class DataComponent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.system.DataComponent.config";

    /**
     * Only a stored value: setting it does not make the object a DataContainer, and being one does
     * not set it.
     */
    private boolean container;
    private String modelKey;
    private String name;

    public boolean isContainer() {
        return container;
    }

    public void setContainer(boolean container) {
        this.container = container;
    }

    public String getModelKey() {
        return modelKey;
    }

    public void setModelKey(String modelKey) {
        this.modelKey = modelKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
