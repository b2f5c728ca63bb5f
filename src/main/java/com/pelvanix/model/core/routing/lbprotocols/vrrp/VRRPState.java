package com.pelvanix.model.core.routing.lbprotocols.vrrp;

/**
 * Values of vrrpstate.
 */
public enum VRRPState {
    MASTER,
    INITIALISE;

}
