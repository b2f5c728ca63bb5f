package com.pelvanix.graph.traversal;

/** Which edges of a vertex: those leaving it, those reaching it, or both. */
public enum Direction {
    OUT,
    IN,
    BOTH
}
