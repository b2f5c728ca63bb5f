/*
 * Holds the result of a topology computation: the Graph, the set of Paths through it, a
 * TopologyContext, a property bag and a TimeTracker, each set and read through plain accessors.
 */
package com.pelvanix.model.graph;

import com.pelvanix.common.TimeTracker;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A computed topology: its graph, the paths found through it, its context and properties.
 */
public class Topology {
    private Graph graph;
    private TopologyContext context;
    /**
     * Keeps paths in insertion order and drops any path equal to one already held, that is, one
     * with the same steps and the same partial flag.
     */
    private Set<Path> paths = new LinkedHashSet<>();
    private PropertyBag propertyBag;
    private TimeTracker timeTracker;

    public Graph getGraph() {
        return graph;
    }

    public void setGraph(Graph graph) {
        this.graph = graph;
    }

    public TopologyContext getContext() {
        return context;
    }

    public void setContext(TopologyContext context) {
        this.context = context;
    }

    public Set<Path> getPaths() {
        return paths;
    }

    /**
     * Null becomes an empty set; any other set is stored itself, not copied.
     */
    public void setPaths(Set<Path> paths) {
        this.paths = paths == null ? new LinkedHashSet<>() : paths;
    }

    public PropertyBag getPropertyBag() {
        return propertyBag;
    }

    public void setPropertyBag(PropertyBag propertyBag) {
        this.propertyBag = propertyBag;
    }

    /** @return the timings taken while the topology was built */
    public TimeTracker getTimeTracker() {
        return timeTracker;
    }

    public void setTimeTracker(TimeTracker timeTracker) {
        this.timeTracker = timeTracker;
    }
}
