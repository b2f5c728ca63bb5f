package com.pelvanix.model.core.system;

/**
 * A version info descriptor, as part of the model.
 */
public class VersionInfoDescriptor {
}
