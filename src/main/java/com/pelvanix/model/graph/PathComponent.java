package com.pelvanix.model.graph;

public class PathComponent {
}
