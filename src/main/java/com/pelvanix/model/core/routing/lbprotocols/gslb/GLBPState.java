package com.pelvanix.model.core.routing.lbprotocols.gslb;

import com.pelvanix.model.core.LoadBalancedProtocol;
import com.pelvanix.model.core.routing.lbprotocols.InterfaceLoadBalanceState;

/**
 * Values of GLBP state.
 */
public enum GLBPState implements InterfaceLoadBalanceState {
    DISABLED,
    INITIAL,
    LISTEN,
    SPEAK,
    STANDBY,
    ACTIVE;

    /**
     * @return the state as stored on interfaces
     */
    @Override
    public String getState() {
        return name();
    }

    /**
     * @return the GLBP state of the given name (any case), or null for a state this protocol
     *         does not know
     */
    public static InterfaceLoadBalanceState getState(String state) {
        for (GLBPState value : values()) {
            if (value.name().equalsIgnoreCase(state)) {
                return value;
            }
        }
        return null;
    }

    @Override
    public LoadBalancedProtocol getProtocol() {
        return LoadBalancedProtocol.GLBP;
    }
}
