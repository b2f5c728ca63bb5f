package com.pelvanix.storage.flowstore.model;

import com.pelvanix.model.core.EndpointIPEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;

import java.util.ArrayList;
import java.util.List;

/**
 * An endpoint IP entity (an address of a lookup domain) in the compact form the flow store cache
 * holds: its key, its address, the numbered network interfaces (NICs) that carry the address and
 * the user-defined subnet attached to it (null when none).
 */
public class MinEndpointIPEntity {

    public final MinModelKey modelKey;
    /** The address in text form, as the entity holds it. */
    public final String ip;
    public final List<MinModelKey> nics;
    public final MinModelKey subnet;

    public MinEndpointIPEntity(MinModelKey modelKey, String ip, List<MinModelKey> nics, MinModelKey subnet) {
        this.modelKey = modelKey;
        this.ip = ip;
        this.nics = nics;
        this.subnet = subnet;
    }

    /** @return the compact form of the entity */
    public static MinEndpointIPEntity of(EndpointIPEntity eip) {
        List<MinModelKey> nics = new ArrayList<>();
        if (eip.getNumberedNetworkInterfaces() != null) {
            for (ModelKey nic : Reference.toModelKeys(eip.getNumberedNetworkInterfaces())) {
                nics.add(new MinModelKey(nic));
            }
        }
        Reference subnet = eip.getUserDefinedSubnet();
        return new MinEndpointIPEntity(new MinModelKey(eip.getModelKey()),
                eip.getIpAddress() == null ? null : eip.getIpAddress().getIpAddress(), nics,
                subnet == null || subnet.getModelKey() == null ? null : new MinModelKey(subnet.getModelKey()));
    }
}
