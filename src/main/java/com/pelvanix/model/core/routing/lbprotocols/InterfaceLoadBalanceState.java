package com.pelvanix.model.core.routing.lbprotocols;

/**
 * A interface load balance state, as part of the model.
 */
public class InterfaceLoadBalanceState {
    private String state;


    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
