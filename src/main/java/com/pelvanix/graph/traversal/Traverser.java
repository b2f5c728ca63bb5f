package com.pelvanix.graph.traversal;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Walks a graph from source vertices along outgoing edges and returns the paths from a source to
 * each leaf (a vertex with no outgoing edge to a vertex not yet on the path). Paths never repeat a
 * vertex, so cycles end a path. Breadth-first order gives shorter paths first; depth-first gives
 * them in edge order. Without addAllLeafPaths only the first path found to each leaf is kept.
 */
public class Traverser {

    private final Graph graph;
    private boolean breadthFirst = true;
    private final List<String> sources = new ArrayList<>();
    private boolean addAllLeafPaths;

    private Traverser(Graph graph) {
        this.graph = graph;
    }

    public static Traverser create(Graph graph) {
        return new Traverser(graph);
    }

    public Traverser bfs() {
        breadthFirst = true;
        return this;
    }

    public Traverser dfs() {
        breadthFirst = false;
        return this;
    }

    /** The ids of the vertices to start from; ids the graph has no vertex for are skipped. */
    public Traverser sources(Collection<String> ids) {
        sources.addAll(ids);
        return this;
    }

    public Traverser setAddAllLeafPaths(boolean addAllLeafPaths) {
        this.addAllLeafPaths = addAllLeafPaths;
        return this;
    }

    public Iterable<Iterable<Vertex>> traverse(TraversalContext context) {
        Map<String, List<Iterable<Vertex>>> pathsByLeaf = new LinkedHashMap<>();
        Deque<List<Vertex>> open = new ArrayDeque<>();
        for (String id : sources) {
            Vertex source = graph.getVertex(id);
            if (source != null) {
                List<Vertex> path = new ArrayList<>();
                path.add(source);
                open.add(path);
            }
        }
        while (!open.isEmpty()) {
            List<Vertex> path = breadthFirst ? open.pollFirst() : open.pollLast();
            Vertex<?> last = path.get(path.size() - 1);
            Set<String> onPath = new HashSet<>();
            for (Vertex v : path) {
                onPath.add(v.getId());
            }
            List<List<Vertex>> extensions = new ArrayList<>();
            for (Vertex next : last.getVertices(Direction.OUT)) {
                if (!onPath.contains(next.getId())) {
                    List<Vertex> longer = new ArrayList<>(path);
                    longer.add(next);
                    extensions.add(longer);
                }
            }
            if (extensions.isEmpty()) {
                List<Iterable<Vertex>> paths = pathsByLeaf.computeIfAbsent(last.getId(), k -> new ArrayList<>());
                if (addAllLeafPaths || paths.isEmpty()) {
                    paths.add(path);
                    context.addVisitedPathSegment(path);
                }
            } else if (breadthFirst) {
                open.addAll(extensions);
            } else {
                for (int i = extensions.size() - 1; i >= 0; i--) {
                    open.addLast(extensions.get(i));
                }
            }
        }
        List<Iterable<Vertex>> result = new ArrayList<>();
        pathsByLeaf.values().forEach(result::addAll);
        return result;
    }
}
