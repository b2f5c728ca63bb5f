package com.pelvanix.model.core;

/**
 * A address family, as part of the model.
 */
public class AddressFamily {
}
