package com.pelvanix.model.graph.traversal;

import com.pelvanix.graph.traversal.Graph;
import com.pelvanix.model.graph.Node;

/**
 * A computed {@link com.pelvanix.model.graph.Graph} (nodes by id and the edges between them) seen
 * as a traversal graph: a vertex per node, an edge per graph edge.
 */
public class GraphModelGraph implements Graph {

    private final com.pelvanix.model.graph.Graph graph;

    public GraphModelGraph(com.pelvanix.model.graph.Graph graph) {
        this.graph = graph;
    }

    public com.pelvanix.model.graph.Graph getGraph() {
        return graph;
    }

    /**
     * @return the vertex of the graph's node of the id
     * @throws NullPointerException when the graph has no node of the id
     */
    @Override
    public GraphModelVertex getVertex(String id) {
        return new GraphModelVertex(graph, graph.getNode(id));
    }

    /**
     * @return a vertex of this graph for a node built on the fly; the node is not added to the
     * graph, its edges are those the graph holds for its id
     */
    public GraphModelVertex createVertex(Node node) {
        return new GraphModelVertex(graph, node);
    }
}
