package com.pelvanix.model.core.system.diff;

/**
 * A proto differ, as part of the model.
 */
public class ProtoDiffer {
}
