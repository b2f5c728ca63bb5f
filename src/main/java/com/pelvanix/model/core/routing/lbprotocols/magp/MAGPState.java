package com.pelvanix.model.core.routing.lbprotocols.magp;

/**
 * Values of magpstate.
 */
public enum MAGPState {
    INIT;

}
