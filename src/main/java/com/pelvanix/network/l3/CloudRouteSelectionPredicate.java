package com.pelvanix.network.l3;

import com.pelvanix.graph.traversal.Direction;
import com.pelvanix.graph.traversal.Edge;
import com.pelvanix.graph.traversal.PredicateWithContext;
import com.pelvanix.graph.traversal.TraversalContext;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.graph.Node;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for cloud route selection predicates. It adds a path segment that steps from the current
 * vertex to an already chosen next hop.
 */
public abstract class CloudRouteSelectionPredicate implements PredicateWithContext<Vertex> {

	private static final Logger logger = LoggerFactory.getLogger(CloudRouteSelectionPredicate.class.getName());

	  /**
     * Given a nexthop reference, add the path segments to the traversal context from the existing vertex to the next hop.
     * Usually used when the next hop entity has been computed as part of a service application (dx, vpn, ...)
     *
     * @param fromVertex currentVertex
     * @param nextHopRef nextHop Reference
     * @param context    traversal context
     * @return true if path segments added from the existing vertex to the nexthop , false otherwise
     */
    protected boolean addNodesToPath(Vertex<Node> fromVertex, Reference nextHopRef, TraversalContext context) {

        Iterable<Edge> edges = fromVertex.getEdges(Direction.OUT);
        for (final Edge e : edges) {
            final Vertex toVertex = e.getVertex(Direction.OUT);
            logger.info("Found edge between fromVertex {} -> toVertex {}", fromVertex.getId(), toVertex.getId());
            Node node = (Node) toVertex.getRawElement();
            // Only direct OUT neighbours are checked. A neighbour matches when its node id equals
            // the key of the next hop's model key. The first match wins and is added alone as its
            // own segment.
            if (node.getId().equals(nextHopRef.getModelKey().getKey())) {
                context.addVisitedPathSegment(Arrays.asList(toVertex));
                return true;
            }
        }
        // The context is left untouched, including when the vertex has no OUT edges at all.
        logger.warn("Could not find an edge from vertex {} to nextHop {}", fromVertex.getId(), nextHopRef.getModelKey());
        return false;
    }

}
