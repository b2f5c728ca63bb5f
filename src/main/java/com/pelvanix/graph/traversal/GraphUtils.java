package com.pelvanix.graph.traversal;

/**
 * Helpers over graphs.
 */
public final class GraphUtils {

    private GraphUtils() {
    }

    /** @return the ids of the path's vertices joined by " -> " */
    public static String pathString(Iterable<? extends Vertex> path) {
        StringBuilder sb = new StringBuilder();
        for (Vertex v : path) {
            if (sb.length() > 0) {
                sb.append(" -> ");
            }
            sb.append(v.getId());
        }
        return sb.toString();
    }
}
