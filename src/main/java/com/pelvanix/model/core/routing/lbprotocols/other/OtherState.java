package com.pelvanix.model.core.routing.lbprotocols.other;

import com.pelvanix.model.core.LoadBalancedProtocol;
import com.pelvanix.model.core.routing.lbprotocols.InterfaceLoadBalanceState;

/**
 * Values of other state.
 */
public enum OtherState implements InterfaceLoadBalanceState {
    ACTIVE,
    STANDBY;

    /**
     * @return the state as stored on interfaces
     */
    @Override
    public String getState() {
        return name();
    }

    /**
     * @return the Other state of the given name (any case), or null for a state this protocol
     *         does not know
     */
    public static InterfaceLoadBalanceState getState(String state) {
        for (OtherState value : values()) {
            if (value.name().equalsIgnoreCase(state)) {
                return value;
            }
        }
        return null;
    }

    @Override
    public LoadBalancedProtocol getProtocol() {
        return LoadBalancedProtocol.Other;
    }
}
