/*
 * Declares a chaining builder for a Graph: the add and set methods return the builder itself, so
 * calls can be strung together before build() is called. Through INodeIdProvider it also maps
 * domain ids to node ids. It exposes node lookups, the edge list, a property bag, an error slot
 * and a TopologySpec.
 */
package com.pelvanix.model.graph;

import java.util.List;

/**
 * Builds a {@link Graph} node by node and edge by edge. Ids given to it are domain ids; the
 * builder maps them to node ids ({@link #getNodeId(String)}).
 */
public interface GraphBuilder extends INodeIdProvider {

    GraphBuilder addNode(String id);

    GraphBuilder addNode(String id, PropertyBag propertyBag);

    GraphBuilder addNode(Node node);

    boolean isNodeExist(String key);

    Node getNode(String key);

    /**
     * Takes the target id before the source id, the reverse of the fromId, toId order used by
     * addUndirectedEdge and addDirectedEdge.
     */
    GraphBuilder addEdge(String toId, String fromId, Edge.EdgeRelationship edgeRelationship,
                         Edge.EdgeDirection edgeDirection);

    GraphBuilder addEdge(String toId, String fromId, Edge.EdgeRelationship edgeRelationship,
                         Edge.EdgeDirection edgeDirection, PropertyBag propertyBag);

    GraphBuilder addUndirectedEdge(String fromId, String toId);

    GraphBuilder addUndirectedEdge(String fromId, String toId, Edge.EdgeRelationship relationship);

    GraphBuilder addUndirectedEdge(String fromId, String toId, PropertyBag propertyBag);

    GraphBuilder addDirectedEdge(String fromId, String toId);

    GraphBuilder addDirectedEdge(String fromId, String toId, Edge.EdgeRelationship relationship);

    GraphBuilder addDirectedEdge(String fromId, String toId, PropertyBag propertyBag);

    List<Edge> getEdges();

    GraphBuilder setIds(List<String> keys);

    PropertyBag getPropertyBag();

    GraphBuilder setPropertyBag(PropertyBag propertyBag);

    void setError(Graph.Error error);

    TopologySpec getTopologySpec();

    Graph build();
}
