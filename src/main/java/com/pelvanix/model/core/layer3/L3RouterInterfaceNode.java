/*
 * Layer-3 graph node for one router interface: its addresses and next hops, MTU, load-balance
 * state, interface name and type, and whether it is connected or an uplink, next to the inherited
 * L3Node key. The interface itself is reached through a Reference rather than held as an object.
 */
package com.pelvanix.model.core.layer3;

import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.routing.lbprotocols.InterfaceLoadBalanceState;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: L3 router interface node.
 */
public class L3RouterInterfaceNode extends L3Node {
    /**
     * Both address sets start empty and keep insertion order; the setters store the caller's set
     * itself, so passing null makes the matching getter return null.
     */
    private Set<IpAddress> addresses = new LinkedHashSet<>();
    private boolean connected;
    private String interfaceName;
    private InterfaceLoadBalanceState lbState;
    /**
     * 0 until set; no range is checked.
     */
    private int mtu;
    private Set<IpAddress> nextHops = new LinkedHashSet<>();
    private Reference routerInterface;
    /**
     * The interface type is a free String rather than an enum, so any value is accepted.
     */
    private String routerInterfaceType;
    private boolean uplink;

    public Set<IpAddress> getAddresses() {
        return addresses;
    }

    public void setAddresses(Set<IpAddress> addresses) {
        this.addresses = addresses;
    }

    /**
     * Exposed as getConnected rather than isConnected, while uplink uses isUplink, so callers must
     * use each name as written.
     */
    public boolean getConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public InterfaceLoadBalanceState getLbState() {
        return lbState;
    }

    public void setLbState(InterfaceLoadBalanceState lbState) {
        this.lbState = lbState;
    }

    public int getMtu() {
        return mtu;
    }

    public void setMtu(int mtu) {
        this.mtu = mtu;
    }

    public Set<IpAddress> getNextHops() {
        return nextHops;
    }

    public void setNextHops(Set<IpAddress> nextHops) {
        this.nextHops = nextHops;
    }

    public Reference getRouterInterface() {
        return routerInterface;
    }

    public void setRouterInterface(Reference routerInterface) {
        this.routerInterface = routerInterface;
    }

    public String getRouterInterfaceType() {
        return routerInterfaceType;
    }

    public void setRouterInterfaceType(String routerInterfaceType) {
        this.routerInterfaceType = routerInterfaceType;
    }

    public boolean isUplink() {
        return uplink;
    }

    public void setUplink(boolean uplink) {
        this.uplink = uplink;
    }
}
