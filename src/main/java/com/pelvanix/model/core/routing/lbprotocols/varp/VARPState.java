package com.pelvanix.model.core.routing.lbprotocols.varp;

import com.pelvanix.model.core.LoadBalancedProtocol;
import com.pelvanix.model.core.routing.lbprotocols.InterfaceLoadBalanceState;

/**
 * Values of VARP state.
 */
public enum VARPState implements InterfaceLoadBalanceState {
    ACTIVE,
    INACTIVE;

    /**
     * @return the state as stored on interfaces
     */
    @Override
    public String getState() {
        return name();
    }

    /**
     * @return the VARP state of the given name (any case), or null for a state this protocol
     *         does not know
     */
    public static InterfaceLoadBalanceState getState(String state) {
        for (VARPState value : values()) {
            if (value.name().equalsIgnoreCase(state)) {
                return value;
            }
        }
        return null;
    }

    @Override
    public LoadBalancedProtocol getProtocol() {
        return LoadBalancedProtocol.VARP;
    }
}
