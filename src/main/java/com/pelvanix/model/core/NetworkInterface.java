package com.pelvanix.model.core;

/**
 * A network interface, as part of the model.
 */
public class NetworkInterface {
}
