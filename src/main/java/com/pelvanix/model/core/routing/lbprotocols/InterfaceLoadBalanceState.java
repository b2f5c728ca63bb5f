package com.pelvanix.model.core.routing.lbprotocols;

import com.pelvanix.model.core.LoadBalancedProtocol;
import com.pelvanix.model.core.routing.lbprotocols.gslb.GLBPState;
import com.pelvanix.model.core.routing.lbprotocols.hsrp.HSRPState;
import com.pelvanix.model.core.routing.lbprotocols.magp.MAGPState;
import com.pelvanix.model.core.routing.lbprotocols.other.OtherState;
import com.pelvanix.model.core.routing.lbprotocols.varp.VARPState;
import com.pelvanix.model.core.routing.lbprotocols.vrrp.VRRPState;

/**
 * A interface load balance state, as part of the model.
 */
public class InterfaceLoadBalanceState {
    private LoadBalancedProtocol protocol;
    private String state;

    public LoadBalancedProtocol getProtocol() {
        return protocol;
    }

    public void setProtocol(LoadBalancedProtocol protocol) {
        this.protocol = protocol;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    /**
     * @param state          the state as the device reports it
     * @param redundancyType the protocol's name, one of {@link LoadBalancedProtocol}
     * @throws IllegalArgumentException for a protocol that is not one of LoadBalancedProtocol
     */
    public static InterfaceLoadBalanceState create(String state, String redundancyType) {
        LoadBalancedProtocol protocol = LoadBalancedProtocol.valueOf(redundancyType);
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

    /**
     * @return the state of an interface in a group of the protocol
     */
    public static InterfaceLoadBalanceState of(LoadBalancedProtocol protocol, String state) {
        InterfaceLoadBalanceState lbState = new InterfaceLoadBalanceState();
        lbState.setProtocol(protocol);
        lbState.setState(state);
        return lbState;
    }
}
