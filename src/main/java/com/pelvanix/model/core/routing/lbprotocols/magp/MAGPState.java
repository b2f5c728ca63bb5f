package com.pelvanix.model.core.routing.lbprotocols.magp;

import com.pelvanix.model.core.LoadBalancedProtocol;
import com.pelvanix.model.core.routing.lbprotocols.InterfaceLoadBalanceState;

/**
 * Values of MAGP state.
 */
public enum MAGPState implements InterfaceLoadBalanceState {
    INIT,
    STANDBY,
    MASTER;

    /**
     * @return the state as stored on interfaces
     */
    @Override
    public String getState() {
        return name();
    }

    /**
     * @return the MAGP state of the given name (any case), or null for a state this protocol
     *         does not know
     */
    public static InterfaceLoadBalanceState getState(String state) {
        for (MAGPState value : values()) {
            if (value.name().equalsIgnoreCase(state)) {
                return value;
            }
        }
        return null;
    }

    @Override
    public LoadBalancedProtocol getProtocol() {
        return LoadBalancedProtocol.MAGP;
    }
}
