package com.pelvanix.model.core.routing.lbprotocols.magp;

import com.pelvanix.model.core.LoadBalancedProtocol;
import com.pelvanix.model.core.routing.lbprotocols.InterfaceLoadBalanceState;

/**
 * Values of MAGP state.
 */
public enum MAGPState {
    INIT,
    STANDBY,
    MASTER;

    /**
     * @return the state as stored on interfaces
     */
    public String getState() {
        return name();
    }

    /**
     * @return the load-balancing state of an interface reporting the given MAGP state; a state
     *         this protocol does not know is kept as reported
     */
    public static InterfaceLoadBalanceState getState(String state) {
        for (MAGPState value : values()) {
            if (value.name().equalsIgnoreCase(state)) {
                return InterfaceLoadBalanceState.of(LoadBalancedProtocol.MAGP, value.getState());
            }
        }
        return InterfaceLoadBalanceState.of(LoadBalancedProtocol.MAGP, state);
    }
}
