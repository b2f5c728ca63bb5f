package com.pelvanix.model.core;

/**
 * A virtual disk backing info, as part of the model.
 */
public class VirtualDiskBackingInfo {
}
