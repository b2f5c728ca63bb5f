package com.pelvanix.model.graph;

/**
 * One element of a {@link Path}: a path node, or a node of a graph itself.
 */
public interface PathComponent {

    /** @return the properties of this step of the path */
    PropertyBag getPropertyBag();
}
