package com.pelvanix.model.veriflow.core;

/**
 * A path-verification object as the collector sends it (read from JSON).
 */
public class MacTableEntry {
}
