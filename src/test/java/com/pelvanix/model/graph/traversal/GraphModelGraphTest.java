/*
 * Tests GraphModelGraph as a traversal view over a model Graph. It checks how a node's edges and
 * neighbouring vertices appear for each Direction and edge label, and that asking for a missing
 * node fails. The fixture has a both-ways connectivity edge vrf-rnic, a one-way connectivity edge
 * rnic to l2, and a one-way containment edge other to rnic.
 */
package com.pelvanix.model.graph.traversal;

import com.pelvanix.graph.traversal.Direction;
import com.pelvanix.graph.traversal.Edge;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.model.graph.Graph;
import com.pelvanix.model.graph.Node;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class GraphModelGraphTest {

    private static Graph graph() {
        Graph graph = new Graph();
        for (String id : new String[]{"vrf", "rnic", "l2", "other"}) {
            graph.addNode(new Node<>(id));
        }
        // Model edges are written fully qualified because the imported Edge is the traversal type.
        graph.addEdge(new com.pelvanix.model.graph.Edge("vrf", "rnic", com.pelvanix.model.graph.Edge.EdgeRelationship.CONNECTIVITY,
                com.pelvanix.model.graph.Edge.EdgeDirection.BI, null));
        graph.addEdge(new com.pelvanix.model.graph.Edge("rnic", "l2", com.pelvanix.model.graph.Edge.EdgeRelationship.CONNECTIVITY,
                com.pelvanix.model.graph.Edge.EdgeDirection.UNI, null));
        graph.addEdge(new com.pelvanix.model.graph.Edge("other", "rnic", com.pelvanix.model.graph.Edge.EdgeRelationship.CONTAINMENT,
                com.pelvanix.model.graph.Edge.EdgeDirection.UNI, null));
        return graph;
    }

    /**
     * Ids are collected in iteration order, so the list comparisons below also check order.
     */
    private static List<String> ids(Iterable<Vertex> vertices) {
        List<String> ids = new ArrayList<>();
        vertices.forEach(v -> ids.add(v.getId()));
        return ids;
    }

    @Test
    public void outgoingEdgesLeadToTheNeighbourAsTheirOutVertex() {
        Vertex<?> rnic = new GraphModelGraph(graph()).getVertex("rnic");
        List<String> far = new ArrayList<>();
        // For each OUT edge the IN vertex is rnic itself and the OUT vertex is the neighbour.
        // Reached this way are vrf through the both-ways edge and l2 through the one-way edge, but
        // not other, whose edge points into rnic.
        for (Edge edge : rnic.getEdges(Direction.OUT)) {
            assertEquals("rnic", edge.getVertex(Direction.IN).getId());
            far.add(edge.getVertex(Direction.OUT).getId());
        }
        assertEquals(List.of("vrf", "l2"), far);
        // Incoming neighbours are vrf through the both-ways edge and other through the containment
        // edge. Filtering by the CONTAINMENT label leaves only other, and from other the OUT
        // direction reaches rnic.
        assertEquals(List.of("vrf", "other"), ids(rnic.getVertices(Direction.IN)));
        assertEquals(List.of("other"), ids(rnic.getVertices(Direction.IN, "CONTAINMENT")));
        assertEquals(List.of("rnic"), ids(new GraphModelGraph(graph()).getVertex("other").getVertices(Direction.OUT)));
    }

    @Test
    public void outgoingNeighboursFollowBothWaysEdgesFromEitherEnd() {
        Graph graph = graph();
        // The model Graph itself gives the same outgoing neighbours, vrf and l2, following the
        // both-ways edge from its to end as well.
        assertEquals(List.of("vrf", "l2"), graph.getOutgoingNeighbours(graph.getNode("rnic")).stream()
                .map(Node::getId).collect(java.util.stream.Collectors.toList()));
    }

    @Test(expected = NullPointerException.class)
    public void aVertexOfANodeTheGraphLacksFails() {
        // An unknown id throws NullPointerException instead of returning null.
        new GraphModelGraph(graph()).getVertex("missing");
    }
}
