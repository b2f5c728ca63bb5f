package com.pelvanix.model.core;

/**
 * Values of wan interface type.
 */
public enum WanInterfaceType {
    INTERNET,
    MPLS;
}
