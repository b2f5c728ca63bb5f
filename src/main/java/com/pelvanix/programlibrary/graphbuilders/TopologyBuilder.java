/*
 * Collects everything a Topology needs: the graph builder, a set of paths, a context, properties
 * and a time tracker. The setters return this so calls can be chained. build then assembles the
 * Topology.
 */
package com.pelvanix.programlibrary.graphbuilders;

import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.pelvanix.common.TimeTracker;
import com.pelvanix.model.graph.GraphBuilder;
import com.pelvanix.model.graph.Path;
import com.pelvanix.model.graph.PropertyBag;
import com.pelvanix.model.graph.Topology;
import com.pelvanix.model.graph.TopologyContext;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TopologyBuilder {
	protected final Logger logger = LoggerFactory.getLogger(getClass());
	protected final GraphBuilder graphBuilder;
	protected final Set<Path> paths;
	protected TopologyContext context;
	protected PropertyBag propertyBag;
    private TimeTracker timeTracker;

	public TopologyBuilder(GraphBuilder graphBuilder) {
		this.graphBuilder = graphBuilder;
		// A concurrent set backed by a ConcurrentHashMap with concurrency level 4, so addPath can
		// run on several threads. Paths that are equal collapse into one.
		paths = Sets.newSetFromMap(new ConcurrentHashMap<Path, Boolean>(16, 0.75f, 4));
		this.propertyBag = new PropertyBag();
	}

    public GraphBuilder getTopologyGraphBuilder() {
        return graphBuilder;
    }

    public TopologyBuilder addPath(Path path) {
        paths.add(path);
        return this;
    }

    public Set<Path> getPaths() {
        return paths;
    }

    /**
     * Clears and refills the same set object, so a set returned earlier by getPaths shows the new
     * contents. The clear and the refill are two steps, not one atomic swap.
     */
    public TopologyBuilder setPaths(Set<Path> paths) {
        this.paths.clear();
        this.paths.addAll(paths);
        return this;
    }

    public TopologyBuilder addProperty(String key, String value) {
		propertyBag.setProperty(key, value);
		return this;
	}

	public TopologyBuilder setContext(TopologyContext context) {
		this.context = context;
		return this;
	}

    public TopologyBuilder setTimetracker(TimeTracker timetracker) {
        this.timeTracker = timetracker;
        return this;
    }

    public TimeTracker getTimeTracker() {
        return timeTracker;
    }

    /**
     * graphBuilder.build() runs again on every call. For TopologyGraphBuilder that call blocks
     * until the queued node futures finish.
     */
    public Topology build() {
		try {
			Topology topology = new Topology();
			topology.setGraph(graphBuilder.build());
			topology.setContext(context);
			topology.setPaths(paths);
			topology.setPropertyBag(propertyBag);
            topology.setTimeTracker(timeTracker);
			return topology;
		} catch (Exception e) {
			logger.error("Error in executing", e);
			// Guava rethrows unchecked exceptions as they are and wraps checked ones in a
			// RuntimeException, after the error has been logged.
			throw Throwables.propagate(e);
		}
	}
}
