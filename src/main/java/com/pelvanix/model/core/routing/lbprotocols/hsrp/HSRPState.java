package com.pelvanix.model.core.routing.lbprotocols.hsrp;

import com.pelvanix.model.core.LoadBalancedProtocol;
import com.pelvanix.model.core.routing.lbprotocols.InterfaceLoadBalanceState;

/**
 * Values of HSRP state.
 */
public enum HSRPState implements InterfaceLoadBalanceState {
    ACTIVE,
    INITIAL,
    LEARN,
    LISTEN,
    SPEAK,
    STANDBY;

    /**
     * @return the state as stored on interfaces
     */
    @Override
    public String getState() {
        return name();
    }

    /**
     * @return the HSRP state of the given name (any case), or null for a state this protocol
     *         does not know
     */
    public static InterfaceLoadBalanceState getState(String state) {
        for (HSRPState value : values()) {
            if (value.name().equalsIgnoreCase(state)) {
                return value;
            }
        }
        return null;
    }

    @Override
    public LoadBalancedProtocol getProtocol() {
        return LoadBalancedProtocol.HSRP;
    }
}
