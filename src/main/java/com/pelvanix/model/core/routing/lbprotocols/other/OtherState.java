package com.pelvanix.model.core.routing.lbprotocols.other;

/**
 * A other state, as part of the model.
 */
public class OtherState {
    private String state;


    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
