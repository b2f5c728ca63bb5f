package com.pelvanix.graph.traversal.processors;

import com.google.common.base.Predicate;
import com.pelvanix.graph.traversal.Compare;
import com.pelvanix.graph.traversal.Graph;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.model.core.system.ModelKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Function;

/**
 * Builds a traversal of a graph: start at a vertex, follow reference paths (rel), keep vertices
 * (filterClass, filterFunction, filter), drop repeats (uniq) or read a property (prop). Steps apply
 * in the order given; build() runs them.
 *
 * <p>A path is property names separated by '.' or "->", each followed from every vertex reached so
 * far: "routerDevice.associatedDevices" goes from a vertex to the entity its routerDevice refers
 * to, then to each entity that one's associatedDevices refer to. Referenced entities that are not
 * stored are left out.
 */
public class PathProcessorBuilder {

    /** A result and the vertices that led to it. */
    private static final class Traverser {
        final Object element;
        final List<Object> path;

        Traverser(Object element, List<Object> path) {
            this.element = element;
            this.path = path;
        }
    }

    private final Graph graph;
    private final List<String> startIds = new ArrayList<>();
    private final List<Function<List<Traverser>, List<Traverser>>> steps = new ArrayList<>();

    public PathProcessorBuilder(Graph graph) {
        this.graph = graph;
    }

    /** The id (model key string) of the vertex to start at. */
    public PathProcessorBuilder start(String id) {
        startIds.clear();
        startIds.add(id);
        return this;
    }

    /** The ids (model key strings) of the vertices to start at, each traversed in turn. */
    public PathProcessorBuilder start(Iterator<String> ids) {
        startIds.clear();
        ids.forEachRemaining(startIds::add);
        return this;
    }

    /** Starts again at the vertex, forgetting the steps given so far. */
    public PathProcessorBuilder reset(String id) {
        steps.clear();
        return start(id);
    }

    /** Follows the path of reference properties. */
    public PathProcessorBuilder rel(String path) {
        for (String segment : path.split("\\.|->")) {
            if (!segment.isEmpty()) {
                steps.add(in -> follow(in, segment));
            }
        }
        return this;
    }

    /** Replaces each vertex by the value of the property of its element (null values left out). */
    public PathProcessorBuilder prop(String property) {
        steps.add(in -> {
            List<Traverser> out = new ArrayList<>();
            for (Traverser t : in) {
                Object value = t.element instanceof Vertex
                        ? ModelGraph.getProperty(((Vertex) t.element).getRawElement(), property) : null;
                if (value != null) {
                    out.add(new Traverser(value, t.path));
                }
            }
            return out;
        });
        return this;
    }

    /** Keeps the vertices whose element is of the class. */
    public PathProcessorBuilder filterClass(Class<?> clazz) {
        steps.add(in -> keep(in, v -> clazz.isInstance(v.getRawElement())));
        return this;
    }

    /** Keeps the vertices the predicate accepts. */
    public PathProcessorBuilder filterFunction(Predicate<Vertex> predicate) {
        steps.add(in -> keep(in, predicate::apply));
        return this;
    }

    /**
     * Keeps the vertices whose element's property (a path such as "host.modelKey") compares to the
     * value as asked.
     */
    public PathProcessorBuilder filter(String propertyPath, Compare compare, Object value) {
        steps.add(in -> keep(in, v -> {
            Object actual = v.getRawElement();
            for (String p : propertyPath.split("\\.")) {
                actual = actual == null ? null : ModelGraph.getProperty(actual, p);
            }
            return compare.evaluate(actual, value);
        }));
        return this;
    }

    /**
     * Records the vertices reached at this step in the map under the name (an empty list when none
     * is reached), once the traversal runs; later steps go on from them.
     */
    public PathProcessorBuilder store(String name, Map<String, List<Vertex>> stored) {
        steps.add(in -> {
            List<Vertex> vertices = new ArrayList<>();
            for (Traverser t : in) {
                if (t.element instanceof Vertex) {
                    vertices.add((Vertex) t.element);
                }
            }
            stored.put(name, vertices);
            return in;
        });
        return this;
    }

    /** Drops results seen before (vertices by id, other values by equality), keeping the first. */
    public PathProcessorBuilder uniq() {
        steps.add(in -> {
            Set<Object> seen = new HashSet<>();
            List<Traverser> out = new ArrayList<>();
            for (Traverser t : in) {
                Object key = t.element instanceof Vertex ? ((Vertex) t.element).getId() : t.element;
                if (seen.add(key)) {
                    out.add(t);
                }
            }
            return out;
        });
        return this;
    }

    /** Runs the traversal; one from no start (e.g. an empty set of ids) finds nothing. */
    @SuppressWarnings("unchecked")
    public <I, O> Processor<I, O> build() {
        List<Traverser> current = new ArrayList<>();
        for (String startId : startIds) {
            Vertex start = graph.getVertex(startId);
            if (start != null) {
                List<Object> path = new ArrayList<>();
                path.add(start);
                current.add(new Traverser(start, path));
            }
        }
        for (Function<List<Traverser>, List<Traverser>> step : steps) {
            current = step.apply(current);
        }
        return (Processor<I, O>) new ListProcessor(current);
    }

    private List<Traverser> follow(List<Traverser> in, String property) {
        List<Traverser> out = new ArrayList<>();
        for (Traverser t : in) {
            if (!(t.element instanceof Vertex)) {
                continue;
            }
            Object value = ModelGraph.getProperty(((Vertex) t.element).getRawElement(), property);
            if (value == null) {
                continue;
            }
            for (ModelKey key : ModelGraph.getReferencedKeys(value)) {
                Vertex next = graph.getVertex(key.getKey());
                if (next != null) {
                    List<Object> path = new ArrayList<>(t.path);
                    path.add(next);
                    out.add(new Traverser(next, path));
                }
            }
        }
        return out;
    }

    private static List<Traverser> keep(List<Traverser> in, java.util.function.Predicate<Vertex> test) {
        List<Traverser> out = new ArrayList<>();
        for (Traverser t : in) {
            if (t.element instanceof Vertex && test.test((Vertex) t.element)) {
                out.add(t);
            }
        }
        return out;
    }

    private static final class ListProcessor implements Processor<Object, Object> {
        private final List<Traverser> results;
        private int next;
        private List<Object> currentPath = new ArrayList<>();

        ListProcessor(List<Traverser> results) {
            this.results = results;
        }

        @Override
        public boolean hasNext() {
            if (next < results.size()) {
                currentPath = results.get(next).path;
                return true;
            }
            return false;
        }

        @Override
        public Object next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            return results.get(next++).element;
        }

        @Override
        public List<Object> getCurrentPath() {
            return new ArrayList<>(currentPath);
        }
    }
}
