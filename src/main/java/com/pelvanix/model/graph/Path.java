package com.pelvanix.model.graph;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.pelvanix.graph.traversal.TraversalContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A path through a graph: its steps in order, whether it stopped before reaching its end
 * (partial), the traversal state it was found with and its properties.
 */
public class Path {
    /** Stored each with its class, so that the steps read back as the components they were. */
    @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
    private final List<PathComponent> pathNodes = new ArrayList<>();
    private boolean partial;
    private TraversalContext pathContext;
    private PropertyBag propertyBag;

    public Path() {
    }

    public Path addPathNode(PathComponent pathComponent) {
        pathNodes.add(pathComponent);
        return this;
    }

    /** @return the steps of the path, in order; the list is the path's own */
    public List<PathComponent> getPathNodes() {
        return pathNodes;
    }

    public boolean isPartial() {
        return partial;
    }

    public void setPartial(boolean partial) {
        this.partial = partial;
    }

    public TraversalContext getPathContext() {
        return pathContext;
    }

    public void setPathContext(TraversalContext pathContext) {
        this.pathContext = pathContext;
    }

    public PropertyBag getPropertyBag() {
        if (propertyBag == null) {
            propertyBag = new PropertyBag();
        }
        return propertyBag;
    }

    public void setPropertyBag(PropertyBag propertyBag) {
        this.propertyBag = propertyBag;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Path)) {
            return false;
        }
        Path path = (Path) o;
        return partial == path.partial && pathNodes.equals(path.pathNodes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(pathNodes, partial);
    }

    @Override
    public String toString() {
        return "Path{" + pathNodes + (partial ? ", partial" : "") + "}";
    }
}
