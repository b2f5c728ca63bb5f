/*
 * Unchecked exception that carries the node and edge counts found, next to their limits, so
 * whoever catches it can report how far each count went past its cap. The counts are exposed both
 * as public final fields and through getters.
 */
package com.pelvanix.plan2.topology;

public class TooManyElementsException extends RuntimeException {
  public final int nodeCount;
  public final int maxNodeCount;
  public final int edgeCount;
  public final int maxEdgeCount;

  public TooManyElementsException(
      String message, int nodeCount, int maxNodeCount, int edgeCount, int maxEdgeCount) {
    super(message);
    this.nodeCount = nodeCount;
    this.maxNodeCount = maxNodeCount;
    this.edgeCount = edgeCount;
    this.maxEdgeCount = maxEdgeCount;
  }

  public int getNodeCount() {
    return nodeCount;
  }

  public int getMaxNodeCount() {
    return maxNodeCount;
  }

  public int getEdgeCount() {
    return edgeCount;
  }

  public int getMaxEdgeCount() {
    return maxEdgeCount;
  }
}
