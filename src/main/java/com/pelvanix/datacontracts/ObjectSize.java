package com.pelvanix.datacontracts;

/**
 * How large a node is drawn in a topology.
 */
public enum ObjectSize {
    S,
    M,
    L,
    XL
}
