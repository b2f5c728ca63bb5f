package com.pelvanix.datacontracts;

import com.pelvanix.model.core.PropertyBag;
import java.util.ArrayList;
import java.util.List;

/**
 * How an application connects to other applications: one edge per peer, and whether it also
 * talks to addresses of no application.
 */
public class AppConnectionResponse {

    public String id;
    public List<Edge> edges = new ArrayList<>();
    public boolean others;
    /** Extra properties, e.g. the queries behind the connections. */
    public PropertyBag propertyBag = new PropertyBag();

    public void addEdge(String from, String to, Direction direction) {
        edges.add(new Edge(from, to, direction));
    }

    public void setOthers(boolean others) {
        this.others = others;
    }

    /** UNI: traffic from the source to the target only; BI: both ways. */
    public enum Direction {
        UNI,
        BI
    }

    /** A connection between two applications (ids). */
    public static class Edge {
        public final String source;
        public final String target;
        public final Direction direction;

        public Edge(String source, String target, Direction direction) {
            this.source = source;
            this.target = target;
            this.direction = direction;
        }
    }
}
