package com.pelvanix.model.core.routing.lbprotocols.gslb;

/**
 * Values of glbpstate.
 */
public enum GLBPState {
    DISABLED,
    INITIAL;

}
