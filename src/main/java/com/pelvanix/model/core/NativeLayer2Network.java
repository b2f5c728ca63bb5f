package com.pelvanix.model.core;

/**
 * Entity: native layer2 network.
 */
public class NativeLayer2Network extends Layer2Network {
}
