package com.pelvanix.model.core;

/**
 * A generic guid, as part of the model.
 */
public class GenericGuid {
}
