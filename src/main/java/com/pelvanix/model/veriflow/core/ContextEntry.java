package com.pelvanix.model.veriflow.core;

import com.pelvanix.model.core.system.ModelKey;

/**
 * Where a piece of the device model comes from: the model key of the stored entity (a firewall
 * rule, a port, a route's source) it was converted from.
 */
public class ContextEntry {
    private ModelKey modelKey;

    /** For reading the model back from JSON. */
    private ContextEntry() {
    }

    public ContextEntry(ModelKey modelKey) {
        this.modelKey = modelKey;
    }

    public ModelKey getModelKey() {
        return modelKey;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ContextEntry && java.util.Objects.equals(modelKey, ((ContextEntry) o).modelKey);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(modelKey);
    }
}
