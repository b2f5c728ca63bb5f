package com.pelvanix.graph.traversal.processors;

public interface Processor {
}
