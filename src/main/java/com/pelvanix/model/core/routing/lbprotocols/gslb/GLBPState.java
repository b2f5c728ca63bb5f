package com.pelvanix.model.core.routing.lbprotocols.gslb;

import com.pelvanix.model.core.LoadBalancedProtocol;
import com.pelvanix.model.core.routing.lbprotocols.InterfaceLoadBalanceState;

/**
 * Values of GLBP state.
 */
public enum GLBPState {
    DISABLED,
    INITIAL,
    LISTEN,
    SPEAK,
    STANDBY,
    ACTIVE;

    /**
     * @return the state as stored on interfaces
     */
    public String getState() {
        return name();
    }

    /**
     * @return the load-balancing state of an interface reporting the given GLBP state; a state
     *         this protocol does not know is kept as reported
     */
    public static InterfaceLoadBalanceState getState(String state) {
        for (GLBPState value : values()) {
            if (value.name().equalsIgnoreCase(state)) {
                return InterfaceLoadBalanceState.of(LoadBalancedProtocol.GLBP, value.getState());
            }
        }
        return InterfaceLoadBalanceState.of(LoadBalancedProtocol.GLBP, state);
    }
}
