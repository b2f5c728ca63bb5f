/*
 * Builds a Graph through a fluent interface: each method changes the one graph the builder owns
 * and returns the builder, so calls chain. String keys for nodes and edge ends pass through
 * getNodeId before they reach the graph. A Node passed whole is stored under its own id instead.
 */
package com.pelvanix.model.graph;

import java.util.List;

/**
 * A {@link GraphBuilder} over one {@link Graph}: nodes are stored under their node ids, edges
 * join the node ids of their ends. Edges default to CONNECTIVITY.
 */
public abstract class BaseGraphBuilder implements GraphBuilder {
    protected final Graph graph = new Graph();

    @Override
    public BaseGraphBuilder addNode(String id) {
        return addNode(id, null);
    }

    @Override
    public BaseGraphBuilder addNode(String id, PropertyBag propertyBag) {
        // Graph.createNode keeps a node already stored under this id, so adding the node again
        // with a new property bag leaves the old bag in place.
        graph.createNode(getNodeId(id), propertyBag);
        return this;
    }

    @Override
    public BaseGraphBuilder addNode(Node node) {
        graph.addNode(node);
        return this;
    }

    @Override
    public boolean isNodeExist(String key) {
        return graph.containsNode(getNodeId(key));
    }

    @Override
    public Node getNode(String key) {
        return graph.getNode(getNodeId(key));
    }

    @Override
    public BaseGraphBuilder addEdge(String toId, String fromId, Edge.EdgeRelationship edgeRelationship,
                                    Edge.EdgeDirection edgeDirection) {
        return addEdge(toId, fromId, edgeRelationship, edgeDirection, null);
    }

    /**
     * Takes the to-id first and the from-id second, but the Edge built here gets them in from, to
     * order. The graph does not check that either node exists or that the edge is new, so a
     * repeated call stores a second, equal edge.
     */
    @Override
    public BaseGraphBuilder addEdge(String toId, String fromId, Edge.EdgeRelationship edgeRelationship,
                                    Edge.EdgeDirection edgeDirection, PropertyBag propertyBag) {
        graph.addEdge(new Edge(getNodeId(fromId), getNodeId(toId), edgeRelationship, edgeDirection, propertyBag));
        return this;
    }

    /**
     * Swaps its arguments into addEdge's to-first order. For example, addUndirectedEdge("a", "b")
     * stores an edge from a to b, which Graph.getOutgoingEdges also gives from b, reversed.
     */
    @Override
    public BaseGraphBuilder addUndirectedEdge(String fromId, String toId) {
        return addEdge(toId, fromId, Edge.EdgeRelationship.CONNECTIVITY, Edge.EdgeDirection.BI, null);
    }

    @Override
    public BaseGraphBuilder addUndirectedEdge(String fromId, String toId, Edge.EdgeRelationship relationship) {
        return addEdge(toId, fromId, relationship, Edge.EdgeDirection.BI, null);
    }

    @Override
    public BaseGraphBuilder addUndirectedEdge(String fromId, String toId, PropertyBag propertyBag) {
        return addEdge(toId, fromId, Edge.EdgeRelationship.CONNECTIVITY, Edge.EdgeDirection.BI, propertyBag);
    }

    @Override
    public BaseGraphBuilder addDirectedEdge(String fromId, String toId) {
        return addEdge(toId, fromId, Edge.EdgeRelationship.CONNECTIVITY, Edge.EdgeDirection.UNI, null);
    }

    @Override
    public BaseGraphBuilder addDirectedEdge(String fromId, String toId, Edge.EdgeRelationship relationship) {
        return addEdge(toId, fromId, relationship, Edge.EdgeDirection.UNI, null);
    }

    @Override
    public BaseGraphBuilder addDirectedEdge(String fromId, String toId, PropertyBag propertyBag) {
        return addEdge(toId, fromId, Edge.EdgeRelationship.CONNECTIVITY, Edge.EdgeDirection.UNI, propertyBag);
    }

    @Override
    public List<Edge> getEdges() {
        return graph.getEdges();
    }

    @Override
    public BaseGraphBuilder setIds(List<String> keys) {
        graph.setIds(keys);
        return this;
    }

    @Override
    public PropertyBag getPropertyBag() {
        return graph.getPropertyBag();
    }

    @Override
    public BaseGraphBuilder setPropertyBag(PropertyBag propertyBag) {
        graph.setPropertyBag(propertyBag);
        return this;
    }

    @Override
    public void setError(Graph.Error error) {
        graph.setError(error);
    }
}
