/*
 * Abstract base for layer-3 graph nodes identified by a model key. equals and hashCode use only
 * that key and the exact runtime class, so nodes of different subclasses sharing one key are
 * unequal, and two null keys compare equal.
 */
package com.pelvanix.programs.layer3;

import com.pelvanix.model.core.system.ModelKey;

public abstract class L3Node {

    protected final ModelKey modelKey;

    public L3Node(final ModelKey modelKey) {
        this.modelKey = modelKey;
    }

    public ModelKey getModelKey() {
        return modelKey;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final L3Node l3Node = (L3Node) o;

        return modelKey != null ? modelKey.equals(l3Node.modelKey) : l3Node.modelKey == null;
    }

    @Override
    public int hashCode() {
        return modelKey != null ? modelKey.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "L3Node{" +
                "modelKey=" + modelKey +
                '}';
    }


}
