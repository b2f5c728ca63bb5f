package com.pelvanix.model.graph;

public class Path {
}
