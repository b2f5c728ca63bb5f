package com.pelvanix.model.core.kubernetes;

/**
 * A condition, as part of the model.
 */
public class Condition {
}
