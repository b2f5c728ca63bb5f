package com.pelvanix.network.l3.forwarding.vpn;

import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;

/**
 * Interface for selecting L3VPNSession from list of currently available tunnels.
 */
public interface IL3VPNSessionSelector {
    /**
     * Returns the chosen session reference, or null when none applies; callers treat null as no
     * VPN path.
     */
    public Reference select(IpAddress srcIp, IpAddress destIp);
}
