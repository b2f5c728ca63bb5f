package com.pelvanix.graph.traversal;

public interface Graph {
}
