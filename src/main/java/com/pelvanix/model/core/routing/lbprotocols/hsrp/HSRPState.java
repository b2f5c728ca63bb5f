package com.pelvanix.model.core.routing.lbprotocols.hsrp;

import com.pelvanix.model.core.LoadBalancedProtocol;
import com.pelvanix.model.core.routing.lbprotocols.InterfaceLoadBalanceState;

/**
 * Values of HSRP state.
 */
public enum HSRPState {
    ACTIVE,
    INITIAL,
    LEARN,
    LISTEN,
    SPEAK,
    STANDBY;

    /**
     * @return the state as stored on interfaces
     */
    public String getState() {
        return name();
    }

    /**
     * @return the load-balancing state of an interface reporting the given HSRP state; a state
     *         this protocol does not know is kept as reported
     */
    public static InterfaceLoadBalanceState getState(String state) {
        for (HSRPState value : values()) {
            if (value.name().equalsIgnoreCase(state)) {
                return InterfaceLoadBalanceState.of(LoadBalancedProtocol.HSRP, value.getState());
            }
        }
        return InterfaceLoadBalanceState.of(LoadBalancedProtocol.HSRP, state);
    }
}
