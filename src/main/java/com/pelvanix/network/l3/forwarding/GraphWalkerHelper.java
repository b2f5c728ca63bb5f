/*
 * Static helpers that select neighbours of a graph vertex over its outgoing edges: either the
 * first one with a given id or exact data class, or all that satisfy a predicate. The list
 * variants all go through getVerticesByCriteria, which skips excluded node ids and sorts by the
 * object id parsed from each vertex id.
 */
package com.pelvanix.network.l3.forwarding;

import com.pelvanix.graph.traversal.Direction;
import com.pelvanix.graph.traversal.Edge;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.protobufs.ObjectType;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

public class GraphWalkerHelper {

  /**
   * Matches on vertex id only, with no type test, and returns null when no outgoing neighbour has
   * that id.
   */
  public static Vertex getVertexOfTypeWithId(Vertex vertex, String id) {
    Iterable<Edge> edges = vertex.getEdges(Direction.OUT);
    for (Edge e : edges) {
      Vertex currentVertex = e.getVertex(Direction.OUT);
      if (currentVertex.getId().equals(id)) {
        return currentVertex;
      }
    }
    return null;
  }

  public static Vertex getVertexOfType(Vertex vpnSessionVertex, Class type) {
    Iterable<Edge> edges = vpnSessionVertex.getEdges(Direction.OUT);
    for (Edge e : edges) {
      Vertex currentVertex = e.getVertex(Direction.OUT);
      Node n = (Node) currentVertex.getRawElement();
      // Uses exact class equality, so a subclass of type does not match, unlike the
      // isAssignableFrom test in AWSCloudRoutingService.getConnectedVertices.
      if (n.getData().getClass().equals(type)) {
        return currentVertex;
      }
    }
    return null;
  }

  public static List<Vertex> getVerticesOfType(Vertex sourceVertex, Class type, String... excludeIds) {
    return getVerticesByCriteria(
        sourceVertex,
        node -> node.getData().getClass().equals(type),
        excludeIds);
  }

  /**
   * Parses each node id as a ModelKey and compares its object type number with ot's number.
   */
  public static List<Vertex> getVerticesOfObjectType(Vertex sourceVertex, ObjectType ot, String... excludeIds) {
    return getVerticesByCriteria(
        sourceVertex,
        node -> new ModelKey(node.getId()).getObjectType() == ot.getNumber(),
        excludeIds);
  }

  public static List<Vertex> getVerticesByCriteria(Vertex sourceVertex, Predicate<Node> predicate,
      String... excludeIds) {
    List<Vertex> vertices = new ArrayList<>();
    // Exclusions are compared against node ids, and an empty varargs excludes nothing.
    List<String> exc = Arrays.asList(excludeIds);
    Iterable<Edge> edges = sourceVertex.getEdges(Direction.OUT);
    for (Edge e : edges) {

      Vertex currentVertex = e.getVertex(Direction.OUT);
      Node n = (Node) currentVertex.getRawElement();
      if (exc.contains(n.getId())) {
        continue;
      }
      if (predicate.test(n)) {
        vertices.add(currentVertex);
      }
    }
    // Sorting by the numeric object id gives an order that does not depend on edge iteration;
    // every vertex id must parse as a ModelKey.
    vertices.sort(Comparator.comparingLong(o -> new ModelKey(o.getId()).getObjectId()));
    return vertices;
  }
}
