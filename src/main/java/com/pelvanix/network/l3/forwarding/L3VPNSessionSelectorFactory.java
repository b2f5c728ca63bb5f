/*
 * Picks a VPN session selector for an L3 node. After null and type checks, a router node with no
 * VPN service gets a no-op selector. A router node with one gets a policy selector built from the
 * service and that VPN service's model key. A gateway node gets null.
 */
package com.pelvanix.network.l3.forwarding;

import com.google.common.base.Preconditions;
import com.pelvanix.model.core.layer3.L3GatewayNode;
import com.pelvanix.model.core.layer3.L3Node;
import com.pelvanix.model.core.layer3.L3RouterNode;
import com.pelvanix.network.l3.forwarding.vpn.IL3VPNSessionSelector;
import com.pelvanix.network.l3.forwarding.vpn.NoOpVPNSessionSelector;
import com.pelvanix.network.l3.forwarding.vpn.PolicyL3VPNSessionSelector;
import com.pelvanix.programs.layer3.L3VPNService;

/**
 * Factory class to return VPN session selection logic based on type of router node
 */
public class L3VPNSessionSelectorFactory {
    public IL3VPNSessionSelector getL3VPNSessionSelector(final L3VPNService l3VPNService, final L3Node routerNode) {
        Preconditions.checkNotNull(l3VPNService, "L3VPN service is null");
        Preconditions.checkNotNull(routerNode, "Router node is null");
        Preconditions.checkArgument(routerNode instanceof L3RouterNode || routerNode instanceof L3GatewayNode, "Passed in node %s is not an L3 Router or gateway node", routerNode.getKey());
        // Gateway nodes pass the argument check but take the null branch, so for them the caller
        // receives null rather than a selector.
        return routerNode instanceof L3RouterNode ? handleRouterNode(l3VPNService, (L3RouterNode) routerNode) : null;
    }

    private IL3VPNSessionSelector handleRouterNode(L3VPNService l3VPNService, L3RouterNode routerNode) {
        return routerNode.getVpnService() == null ? new NoOpVPNSessionSelector() : new PolicyL3VPNSessionSelector.Builder().setL3VPNService(l3VPNService).setVpnSvcMk(routerNode.getVpnService().getModelKey()).build();
    }
}
