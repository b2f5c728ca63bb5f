package com.pelvanix.graph.traversal;

public class TraversalContext {
}
