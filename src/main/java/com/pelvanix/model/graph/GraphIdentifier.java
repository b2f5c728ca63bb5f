package com.pelvanix.model.graph;

public class GraphIdentifier<T> {
}
