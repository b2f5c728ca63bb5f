/*
 * Wraps the graph inherited from BaseGraphBuilder. Nodes are created and looked up by the caller's
 * key, and a domain id is used as the node id unchanged. build returns that same graph field, and
 * getTopologySpec is not supported.
 */
package com.pelvanix.programlibrary.graphbuilders;

import com.pelvanix.model.graph.BaseGraphBuilder;
import com.pelvanix.model.graph.Edge;
import com.pelvanix.model.graph.Graph;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.graph.PropertyBag;
import com.pelvanix.model.graph.TopologySpec;

import java.util.List;

public class DefaultGraphBuilder extends BaseGraphBuilder {
    /**
     * Instances can only be created through newBuilder.
     */
    private DefaultGraphBuilder() {}

    public static DefaultGraphBuilder newBuilder() {
        return new DefaultGraphBuilder();
    }
    @Override
    public Graph build() {
        return graph;
    }

    public Node createNode(String key, PropertyBag propertyBag) {
        return graph.createNode(key, propertyBag);

    }

    @Override
    public TopologySpec getTopologySpec() {
        throw new UnsupportedOperationException("unsupported op for graph builder class > getTopologySpec > " + this.getClass().getSimpleName());
    }

    @Override
    public String getNodeId(String domainId) {
        return domainId;
    }

    @Override
    public List<Edge> getEdges() {
        return graph.getEdges();
    }

    /**
     * Returns whatever graph.getNode finds for the key. Only when that is null does it create a
     * node, with no property bag.
     */
    public final Node getOrCreateNode(String key) {
        Node node = graph.getNode(key);
        if (node == null) {
            node = createNode(key, null);
        }
        return node;
    }
}
