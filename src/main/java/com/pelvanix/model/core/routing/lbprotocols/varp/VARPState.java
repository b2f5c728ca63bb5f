package com.pelvanix.model.core.routing.lbprotocols.varp;

import com.pelvanix.model.core.LoadBalancedProtocol;
import com.pelvanix.model.core.routing.lbprotocols.InterfaceLoadBalanceState;

/**
 * Values of VARP state.
 */
public enum VARPState {
    ACTIVE,
    INACTIVE;

    /**
     * @return the state as stored on interfaces
     */
    public String getState() {
        return name();
    }

    /**
     * @return the load-balancing state of an interface reporting the given VARP state; a state
     *         this protocol does not know is kept as reported
     */
    public static InterfaceLoadBalanceState getState(String state) {
        for (VARPState value : values()) {
            if (value.name().equalsIgnoreCase(state)) {
                return InterfaceLoadBalanceState.of(LoadBalancedProtocol.VARP, value.getState());
            }
        }
        return InterfaceLoadBalanceState.of(LoadBalancedProtocol.VARP, state);
    }
}
