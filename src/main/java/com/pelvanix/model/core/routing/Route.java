package com.pelvanix.model.core.routing;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.google.common.net.InetAddresses;
import java.net.InetAddress;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: route.
 */
public class Route extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.routing.Route.config";

    private Set<Reference> bgpNeighbors = new LinkedHashSet<>();
    private boolean defaultRoute;
    private Reference device;
    private boolean direct;
    private String interfaceName;
    private boolean interfaceNamePresent;
    private String leakedVRF;
    private Reference logicalRouter;
    private String network;
    private InetAddress networkInetAddress;
    private IpAddress networkIp;
    private String nextHop;
    private Reference nextHopEndpointIPEntity;
    private IpAddress nextHopIp;
    private int routeMask;
    private Reference routerInterface;
    private String sourceProtocol;
    private RouteLabel transportLabel;
    private RouteLabel vpnLabel;

    public Set<Reference> getBgpNeighbors() {
        return bgpNeighbors;
    }

    public void setBgpNeighbors(Set<Reference> bgpNeighbors) {
        this.bgpNeighbors = bgpNeighbors;
    }

    public boolean isDefaultRoute() {
        return defaultRoute;
    }

    public void setDefaultRoute(boolean defaultRoute) {
        this.defaultRoute = defaultRoute;
    }

    public Reference getDevice() {
        return device;
    }

    public void setDevice(Reference device) {
        this.device = device;
    }

    public boolean isDirect() {
        return direct;
    }

    public void setDirect(boolean direct) {
        this.direct = direct;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public boolean isInterfaceNamePresent() {
        return interfaceNamePresent;
    }

    public void setInterfaceNamePresent(boolean interfaceNamePresent) {
        this.interfaceNamePresent = interfaceNamePresent;
    }

    public String getLeakedVRF() {
        return leakedVRF;
    }

    public void setLeakedVRF(String leakedVRF) {
        this.leakedVRF = leakedVRF;
    }

    public Reference getLogicalRouter() {
        return logicalRouter;
    }

    public void setLogicalRouter(Reference logicalRouter) {
        this.logicalRouter = logicalRouter;
    }

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    /**
     * The network's address; unless set, taken from the network IP, else from the network
     * ("10.0.0.0/24" gives 10.0.0.0); null when the route has neither.
     */
    public InetAddress getNetworkInetAddress() {
        if (networkInetAddress != null) {
            return networkInetAddress;
        }
        String address = networkIp != null ? networkIp.getIpAddress() : network == null ? null : network.split("/")[0];
        return address == null ? null : InetAddresses.forString(address);
    }

    public void setNetworkInetAddress(InetAddress networkInetAddress) {
        this.networkInetAddress = networkInetAddress;
    }

    /**
     * The destination network; unless set, taken from the network ("10.0.0.0/24"); null when the
     * route has neither.
     */
    public IpAddress getNetworkIp() {
        if (networkIp == null && network != null && !network.isEmpty()) {
            return IpAddress.createFromCidr(network);
        }
        return networkIp;
    }

    public void setNetworkIp(IpAddress networkIp) {
        this.networkIp = networkIp;
    }

    public String getNextHop() {
        return nextHop;
    }

    public void setNextHop(String nextHop) {
        this.nextHop = nextHop;
    }

    public Reference getNextHopEndpointIPEntity() {
        return nextHopEndpointIPEntity;
    }

    public void setNextHopEndpointIPEntity(Reference nextHopEndpointIPEntity) {
        this.nextHopEndpointIPEntity = nextHopEndpointIPEntity;
    }

    /**
     * The next hop's address; unless set, taken from the next hop ("10.0.0.1"); null when the
     * route has neither.
     */
    public IpAddress getNextHopIp() {
        if (nextHopIp == null && nextHop != null && !nextHop.isEmpty()) {
            return IpAddress.createFromCidr(nextHop);
        }
        return nextHopIp;
    }

    public void setNextHopIp(IpAddress nextHopIp) {
        this.nextHopIp = nextHopIp;
    }

    public int getRouteMask() {
        return routeMask;
    }

    public void setRouteMask(int routeMask) {
        this.routeMask = routeMask;
    }

    public Reference getRouterInterface() {
        return routerInterface;
    }

    public void setRouterInterface(Reference routerInterface) {
        this.routerInterface = routerInterface;
    }

    public String getSourceProtocol() {
        return sourceProtocol;
    }

    public void setSourceProtocol(String sourceProtocol) {
        this.sourceProtocol = sourceProtocol;
    }

    public RouteLabel getTransportLabel() {
        return transportLabel;
    }

    public void setTransportLabel(RouteLabel transportLabel) {
        this.transportLabel = transportLabel;
    }

    public RouteLabel getVpnLabel() {
        return vpnLabel;
    }

    public void setVpnLabel(RouteLabel vpnLabel) {
        this.vpnLabel = vpnLabel;
    }
}
