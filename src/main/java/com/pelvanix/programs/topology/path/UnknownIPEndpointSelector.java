/*
 * Builds an endpoint for an address that has no model object behind it: the IPv4 address is held
 * in the model key's object id. The endpoint always gets the customer's global NAT domain and has
 * no next hop.
 */
package com.pelvanix.programs.topology.path;

import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.IpV4Address;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.programs.topology.ComputeVMToVMTopology;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
Selector for Endpoints like 0.0.0.0 IPAddress is converted into a modelkey
 */
public class UnknownIPEndpointSelector implements IEndpointSelector {
    private final Logger logger = LoggerFactory.getLogger(getClass());       // logger

    private final EPSelectorFacade selectorFacade;

    UnknownIPEndpointSelector(EPSelectorFacade facade) {
        this.selectorFacade = facade;
    }

    /**
     * Ignores direction and peer; the long object id is converted to a dotted IPv4 host address
     * with prefix 32.
     */
    @Override
    public NetworkEndpoint get(PathEndpointV2 pe, ComputeVMToVMTopology.PathDirection pathDirection, NetworkEndpoint otherEndpoint){

        //the ip address is carried in the object id of the model key
        IpAddress ipAddress = IpV4Address.create(IpAddressUtils.longToIp(pe.getModelKey().getObjectId()), 32);
        NetworkEndpoint unknownEndpoint = new NetworkEndpoint(ipAddress, pe.getModelKey(), null);
        unknownEndpoint.setNatDomain(new Reference(selectorFacade.getL3DomainHelper().getGlobalNatDomain(pe.getModelKey().getCustomerId())));
        return unknownEndpoint;
    }
}
