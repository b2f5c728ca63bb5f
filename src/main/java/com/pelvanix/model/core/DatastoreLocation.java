package com.pelvanix.model.core;

/**
 * Values of datastore location.
 */
public enum DatastoreLocation {
    EXTERNAL,
    INTERNAL;
}
