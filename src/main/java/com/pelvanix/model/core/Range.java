package com.pelvanix.model.core;

/**
 * A range, as part of the model.
 */
public class Range {
}
