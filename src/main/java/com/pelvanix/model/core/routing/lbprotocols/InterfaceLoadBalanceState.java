package com.pelvanix.model.core.routing.lbprotocols;

import com.pelvanix.model.core.LoadBalancedProtocol;
import com.pelvanix.model.core.routing.lbprotocols.gslb.GLBPState;
import com.pelvanix.model.core.routing.lbprotocols.hsrp.HSRPState;
import com.pelvanix.model.core.routing.lbprotocols.magp.MAGPState;
import com.pelvanix.model.core.routing.lbprotocols.other.OtherState;
import com.pelvanix.model.core.routing.lbprotocols.varp.VARPState;
import com.pelvanix.model.core.routing.lbprotocols.vrrp.VRRPState;

/**
 * The state of an interface in a redundancy group (VRRP, HSRP, GLBP, VARP, MAGP or another
 * protocol): each protocol's states are an enum implementing this.
 */
public interface InterfaceLoadBalanceState {

    /** @return the state's name as stored on interfaces, e.g. "MASTER" */
    String getState();

    /** @return the redundancy protocol the state belongs to */
    LoadBalancedProtocol getProtocol();

    /**
     * @param state          the state as the device reports it (any case)
     * @param redundancyType the protocol's name, one of {@link LoadBalancedProtocol}; a name that
     *                       is not one of them is taken as another protocol
     * @return the protocol's state of that name, or null for a state the protocol does not know
     */
    static InterfaceLoadBalanceState create(String state, String redundancyType) {
        LoadBalancedProtocol protocol = LoadBalancedProtocol.Other;
        for (LoadBalancedProtocol value : LoadBalancedProtocol.values()) {
            if (value.name().equalsIgnoreCase(redundancyType)) {
                protocol = value;
            }
        }
        switch (protocol) {
            case VRRP:
                return VRRPState.getState(state);
            case HSRP:
                return HSRPState.getState(state);
            case GLBP:
                return GLBPState.getState(state);
            case VARP:
                return VARPState.getState(state);
            case MAGP:
                return MAGPState.getState(state);
            default:
                return OtherState.getState(state);
        }
    }
}
