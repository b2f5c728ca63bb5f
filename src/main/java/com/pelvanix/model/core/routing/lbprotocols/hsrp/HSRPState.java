package com.pelvanix.model.core.routing.lbprotocols.hsrp;

/**
 * Values of hsrpstate.
 */
public enum HSRPState {
    ACTIVE,
    INITIAL,
    LEARN;

}
