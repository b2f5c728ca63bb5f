package com.pelvanix.model.core.utils;

/**
 * A path utils, as part of the model.
 */
public class PathUtils {
}
