package com.pelvanix.graph.traversal.model;

public class ModelVertex {
}
