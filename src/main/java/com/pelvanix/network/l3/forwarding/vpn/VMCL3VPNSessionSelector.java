/*
 * Answers VPN session lookups by delegating every source and destination pair to a wrapped policy
 * selector and returning its reference as is.
 */
package com.pelvanix.network.l3.forwarding.vpn;

import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;

public class VMCL3VPNSessionSelector implements IL3VPNSessionSelector {

    final PolicyL3VPNSessionSelector policyL3VPNSessionSelector;

    public VMCL3VPNSessionSelector(PolicyL3VPNSessionSelector policyL3VPNSessionSelector) {
        this.policyL3VPNSessionSelector = policyL3VPNSessionSelector;
    }

    @Override
    public Reference select(IpAddress srcIp, IpAddress destIp) {
        // Null comes back when a bypass rule matches or no session rule covers both addresses.
        return policyL3VPNSessionSelector.select(srcIp, destIp);
    }
}
