package com.pelvanix.model.core.events;

/**
 * A property pair, as part of the model.
 */
public class PropertyPair {
}
