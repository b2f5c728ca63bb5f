package com.pelvanix.model.graph.traversal;

import com.pelvanix.graph.traversal.Direction;
import com.pelvanix.graph.traversal.Edge;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.model.graph.Node;

/**
 * An edge of a {@link GraphModelVertex}, seen from that vertex: the graph edge oriented so that it
 * leaves the vertex, whatever its stored direction.
 */
public class GraphModelEdge implements Edge<com.pelvanix.model.graph.Edge> {

    private final GraphModelVertex vertex;
    private final com.pelvanix.model.graph.Edge edge;

    GraphModelEdge(GraphModelVertex vertex, com.pelvanix.model.graph.Edge edge) {
        this.vertex = vertex;
        this.edge = edge;
    }

    /** @return "from-to" */
    @Override
    public String getId() {
        return edge.getFromNodeId() + "-" + edge.getToNodeId();
    }

    /** @return the graph edge */
    @Override
    public com.pelvanix.model.graph.Edge getRawElement() {
        return edge;
    }

    /** @return the edge relationship's name */
    @Override
    public String getLabel() {
        return edge.getEdgeRelationship().name();
    }

    /**
     * @return for OUT the vertex at the other end (null when the graph has no node of its id), for
     * IN the vertex the edge was listed for
     */
    @Override
    public Vertex getVertex(Direction direction) {
        if (direction == Direction.IN) {
            return vertex;
        }
        if (direction == Direction.OUT) {
            Node other = vertex.getGraph().getNode(edge.getToNodeId());
            return other == null ? null : new GraphModelVertex(vertex.getGraph(), other);
        }
        throw new IllegalArgumentException("An edge has one vertex per direction, not " + direction);
    }

    @Override
    public String toString() {
        return edge.toString();
    }
}
