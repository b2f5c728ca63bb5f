package com.pelvanix.model.core.routing.lbprotocols;

/**
 * A interface load balance state, as part of the model.
 */
public class InterfaceLoadBalanceState {
}
