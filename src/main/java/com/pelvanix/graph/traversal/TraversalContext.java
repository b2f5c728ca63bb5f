package com.pelvanix.graph.traversal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * State of one traversal: the source and destination IPs a path is traced for, the router
 * interface the trace is at, the path segments visited so far and the errors met (by object key).
 */
public class TraversalContext {

    private String sourcIp;
    private String destIp;
    private Vertex routerInterface;
    private final List<List<Vertex>> visitedPathSegments = new ArrayList<>();
    private final Map<String, String> errors = new LinkedHashMap<>();

    public String getSourcIp() {
        return sourcIp;
    }

    public void setSourcIp(String sourcIp) {
        this.sourcIp = sourcIp;
    }

    public String getDestIp() {
        return destIp;
    }

    public void setDestIp(String destIp) {
        this.destIp = destIp;
    }

    public Vertex getRouterInterface() {
        return routerInterface;
    }

    public void setRouterInterface(Vertex routerInterface) {
        this.routerInterface = routerInterface;
    }

    /** Records a segment of vertices the traversal went through, in order. */
    public void addVisitedPathSegment(List<Vertex> segment) {
        visitedPathSegments.add(new ArrayList<>(segment));
    }

    public List<List<Vertex>> getVisitedPathSegments() {
        return visitedPathSegments;
    }

    /** Forgets the segments visited so far, so the next vertex starts with none. */
    public void clearVisitedPathSegments() {
        visitedPathSegments.clear();
    }

    /** Records an error about an object; a later error about the same key replaces it. */
    public void addError(String key, String message) {
        errors.put(key, message);
    }

    /** @return the errors by object key, in the order first recorded */
    public Map<String, String> getErrors() {
        return errors;
    }

    public boolean hasErrors() {
        return !errors.isEmpty();
    }
}
