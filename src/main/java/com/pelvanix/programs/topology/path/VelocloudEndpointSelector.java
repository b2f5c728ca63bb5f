/*
 * Builds endpoints whose addresses come from the facade's parameter property bag, keyed by the
 * model key string. Every endpoint gets the customer's global NAT domain and no next hop.
 */
package com.pelvanix.programs.topology.path;

import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.programs.common.ErrorCodeUtils;
import com.pelvanix.programs.topology.ComputeVMToVMTopology;
import com.pelvanix.programs.topology.PathComputationException;

import java.util.List;

/*
Selector for endpoints whose ip addresses are taken from the parameter property bag
 */
public class VelocloudEndpointSelector implements IEndpointSelector {
    private final EPSelectorFacade epSelectorContext;


    VelocloudEndpointSelector(EPSelectorFacade selectorContext) {
        this.epSelectorContext = selectorContext;
    }

    /**
     * A null peer marks the call as resolving a destination, which decides which of two listed
     * addresses is used.
     */
    @Override
    public NetworkEndpoint get(PathEndpointV2 pe, ComputeVMToVMTopology.PathDirection pathDirection, NetworkEndpoint otherEndpoint) throws Exception {
        NetworkEndpointUtils networkEndpointUtils = new NetworkEndpointUtils();
        Reference natDomain = networkEndpointUtils.getGlobalNatDomain(pe.getModelKey().getCustomerId(), epSelectorContext);
        NetworkEndpoint networkEndpoint = new NetworkEndpoint(getIp(pe.getModelKey().getKey(), otherEndpoint == null, pathDirection), pe.getModelKey(), null);
        networkEndpoint.setNatDomain(natDomain);
        return networkEndpoint;
    }

    /**
     * Throws PathComputationException 6084 when the bag has no entry or an empty list for the key.
     */
    private IpAddress getIp(String ipKey, boolean isDest, ComputeVMToVMTopology.PathDirection pathDirection) {
        List<String> ip = this.epSelectorContext.getParamPropertyBag().get(ipKey);
        if (NullOrEmpty.isTrue(ip)) {
            throw new PathComputationException(6084,
                    ErrorCodeUtils.getErrorMessage(epSelectorContext.getSession(), 6084, ipKey));
        }
        // With one or three or more addresses, the first is always used; only a list of exactly
        // two is indexed by role and direction.
        int ipIndex = 0;
        if (ip.size() == 2) {
            // For a two-item list [a, b], FORWARD gives a to the source and b to the destination,
            // and REVERSE swaps them. For example, a REVERSE source lookup gets b.
            switch (pathDirection) {
                case FORWARD:
                    if (isDest) {
                        ipIndex = 1;
                    } else {
                        ipIndex = 0;
                    }
                    break;
                case REVERSE:
                    if (isDest) {
                        ipIndex = 0;
                    } else {
                        ipIndex = 1;
                    }
                    break;
            }
        }
        IpAddress ip1 = null;
        if (IpAddressUtils.isIPv6StdAddress(ip.get(ipIndex))) {
            // IPv6 text is rejected with a RuntimeException before any address is built.
            throw new RuntimeException("IpV6 is not supported");
        } else if (IpAddressUtils.isIPv4Address(ip.get(ipIndex))) {
            ip1 = IpAddress.create(ip.get(ipIndex), 32);
        } else {
            // Text that is neither IPv6 nor a plain IPv4 address is parsed as CIDR, so a value
            // with a prefix length keeps that prefix instead of 32.
            ip1 = IpAddress.createFromCidr(ip.get(ipIndex));
        }
        return ip1;
    }
}
