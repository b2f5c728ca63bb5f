package com.pelvanix.model.core;

/**
 * A backing network, as part of the model.
 */
public class BackingNetwork {
}
