package com.pelvanix.model.core.routing.lbprotocols.varp;

/**
 * Values of varpstate.
 */
public enum VARPState {
    ;

}
