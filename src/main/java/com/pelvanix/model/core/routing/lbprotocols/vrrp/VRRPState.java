package com.pelvanix.model.core.routing.lbprotocols.vrrp;

import com.pelvanix.model.core.LoadBalancedProtocol;
import com.pelvanix.model.core.routing.lbprotocols.InterfaceLoadBalanceState;

/**
 * Values of VRRP state.
 */
public enum VRRPState {
    MASTER,
    INITIALISE,
    BACKUP;

    /**
     * @return the state as stored on interfaces
     */
    public String getState() {
        return name();
    }

    /**
     * @return the load-balancing state of an interface reporting the given VRRP state; a state
     *         this protocol does not know is kept as reported
     */
    public static InterfaceLoadBalanceState getState(String state) {
        for (VRRPState value : values()) {
            if (value.name().equalsIgnoreCase(state)) {
                return InterfaceLoadBalanceState.of(LoadBalancedProtocol.VRRP, value.getState());
            }
        }
        return InterfaceLoadBalanceState.of(LoadBalancedProtocol.VRRP, state);
    }
}
