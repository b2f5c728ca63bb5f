package com.pelvanix.model.core.routing.lbprotocols.other;

/**
 * A other state, as part of the model.
 */
public class OtherState {
}
