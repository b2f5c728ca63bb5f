/*
 * Session selector that never returns a session, so L3VPNRouteSelectionPredicate rejects every
 * router vertex it checks.
 */
package com.pelvanix.network.l3.forwarding.vpn;

import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;

/**
 * Empty Selector for VPN sessions
 */
public class NoOpVPNSessionSelector implements IL3VPNSessionSelector {
    @Override
    public Reference select(IpAddress srcIp, IpAddress destIp) {
        return null;
    }
}
