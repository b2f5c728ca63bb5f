package com.pelvanix.model.underlay;

/**
 * The health of the underlay network seen by a manager.
 */
public class UnderlayHealth {
}
