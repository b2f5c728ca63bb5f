/*
 * Wraps a single ModelKey as the input to endpoint selection. Equality, hashing and toString all
 * depend only on that key.
 */
package com.pelvanix.programs.topology.path;

import com.pelvanix.model.core.system.ModelKey;

import java.util.Objects;

/*
Path end point abstracts the data that path computation engine has to deal with
 */
public class PathEndpointV2 {
    /**
     * May be null; in that case toString prints "null", and two endpoints with null keys compare
     * equal.
     */
    private final ModelKey modelKey;      // Endpoint


    public PathEndpointV2(ModelKey mk) {
        this.modelKey = mk;

    }

    public ModelKey getModelKey() {
        return modelKey;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PathEndpointV2 that = (PathEndpointV2) o;
        return Objects.equals(modelKey, that.modelKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(modelKey);
    }

    @Override
    public String toString() {
        return  null == modelKey ? "null" : modelKey.getKey();    }
}
