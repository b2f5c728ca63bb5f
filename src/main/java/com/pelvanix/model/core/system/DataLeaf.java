/*
 * Leaf of the model tree: it holds no members, only the inherited name, key and container flag
 * plus its own secondary-inclusion flag.
 */
package com.pelvanix.model.core.system;

/**
 * Entity: data leaf.
 */
public class DataLeaf extends DataComponent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.system.DataLeaf.config";

    private boolean includeSecondary;

    public boolean getIncludeSecondary() {
        return includeSecondary;
    }

    public void setIncludeSecondary(boolean includeSecondary) {
        this.includeSecondary = includeSecondary;
    }
}
