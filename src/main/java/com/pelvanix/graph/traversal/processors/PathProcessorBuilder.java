package com.pelvanix.graph.traversal.processors;

public class PathProcessorBuilder {
}
