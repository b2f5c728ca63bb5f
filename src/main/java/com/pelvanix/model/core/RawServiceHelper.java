package com.pelvanix.model.core;

/**
 * A raw service helper, as part of the model.
 */
public class RawServiceHelper {
}
