package com.pelvanix.model.core;

/**
 * A port of a virtual switch.
 */
public class VirtualPort {
}
