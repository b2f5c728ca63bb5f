package com.pelvanix.model.veriflow;

/**
 * A path-verification object as the collector sends it (read from JSON).
 */
public class SnapshotErrorState {
}
