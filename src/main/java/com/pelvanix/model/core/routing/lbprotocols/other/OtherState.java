package com.pelvanix.model.core.routing.lbprotocols.other;

import com.pelvanix.model.core.LoadBalancedProtocol;
import com.pelvanix.model.core.routing.lbprotocols.InterfaceLoadBalanceState;

/**
 * Values of other state.
 */
public enum OtherState {
    ACTIVE,
    STANDBY;

    /**
     * @return the state as stored on interfaces
     */
    public String getState() {
        return name();
    }

    /**
     * @return the load-balancing state of an interface reporting the given Other state; a state
     *         this protocol does not know is kept as reported
     */
    public static InterfaceLoadBalanceState getState(String state) {
        for (OtherState value : values()) {
            if (value.name().equalsIgnoreCase(state)) {
                return InterfaceLoadBalanceState.of(LoadBalancedProtocol.Other, value.getState());
            }
        }
        return InterfaceLoadBalanceState.of(LoadBalancedProtocol.Other, state);
    }
}
