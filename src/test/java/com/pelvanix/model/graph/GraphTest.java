/*
 * Checks how a Graph handles directed and undirected edges when built through a minimal builder,
 * and checks what a deep clone copies and what it shares.
 */
package com.pelvanix.model.graph;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class GraphTest {

    /**
     * build returns the inherited graph as it stands, no topology spec is given, and a node id is
     * the domain id prefixed with n, so domain 1 becomes node n1.
     */
    private static class Builder extends BaseGraphBuilder {
        @Override
        public Graph build() {
            return graph;
        }

        @Override
        public TopologySpec getTopologySpec() {
            return null;
        }

        @Override
        public String getNodeId(String domainId) {
            return "n" + domainId;
        }
    }

    @Test
    public void undirectedEdgeIsOutgoingFromBothEndsWithTheNeighbourAsToNode() {
        // An undirected edge counts as outgoing from each end, with the far end as toNode, while a
        // directed edge counts only from its source. So n1 has one outgoing edge, n2 has two and
        // n3 has none, yet the graph holds two edges in all.
        Graph graph = new Builder().addNode("1").addNode("2").addNode("3")
                .addUndirectedEdge("1", "2").addDirectedEdge("2", "3").build();

        List<Edge> fromOne = graph.getOutgoingEdges("n1", e -> true);
        assertEquals(1, fromOne.size());
        assertEquals("n2", fromOne.get(0).getToNodeId());

        List<Edge> fromTwo = graph.getOutgoingEdges("n2", e -> true);
        assertEquals(2, fromTwo.size());
        assertTrue(fromTwo.stream().anyMatch(e -> e.getToNodeId().equals("n1")));
        assertTrue(fromTwo.stream().anyMatch(e -> e.getToNodeId().equals("n3")));

        assertEquals(0, graph.getOutgoingEdges(graph.getNode("n3")).size());
        assertEquals(2, graph.getEdges().size());
    }

    @Test
    public void deepCloneCopiesNodesAndBagsButSharesData() {
        Graph graph = new Graph();
        Object data = new Object();
        // The data object is attached to the node so the clone can be checked for sharing it by
        // reference.
        graph.createNode("a", new PropertyBag(new PropertyBag.PropertyObject("k", "v"))).setData(data);
        graph.setIds(Arrays.asList("a"));

        // The clone has its own nodes and property bags, so setting k to w on the clone leaves the
        // original at v. The data object is shared, and the clone's id list is equal to the
        // original's.
        Graph clone = graph.deepClone();
        clone.getNode("a").getPropertyBag().setProperty("k", "w");

        assertEquals("v", graph.getNode("a").getPropertyBag().getProperty("k"));
        assertNotSame(graph.getNode("a"), clone.getNode("a"));
        assertSame(data, clone.getNode("a").getData());
        assertEquals(Arrays.asList("a"), clone.getIds());
    }
}
