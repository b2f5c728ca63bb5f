package com.pelvanix.model.graph.traversal;

public class GraphModelGraph {
}
