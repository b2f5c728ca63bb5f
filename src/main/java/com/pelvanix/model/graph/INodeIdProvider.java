package com.pelvanix.model.graph;

public interface INodeIdProvider {
}
