/*
 * Holds one end of a computed path: a fixed address, model key and next hop, plus a NAT domain and
 * a string context map that callers can set later. Equality and the hash cover the address, key,
 * next hop and NAT domain but not the context, so two endpoints that differ only in context are
 * equal. The type checks read the object type from the model key.
 */
package com.pelvanix.programs.topology.path;

import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class NetworkEndpoint {

    private final IpAddress ipAddress;
    private final ModelKey modelKey;
    private final String nextHop;
    private Reference natDomain;
    /**
     * Free-form string context; for example, the load balancer selector stores a layer-2 network
     * key under the interface key followed by "_l2_mk".
     */
    private final Map<String, String> context = new HashMap<>();

    /**
     *
     * @param ipAddress this is the destination IPv4 address
     * @param modelKey use the source model key as needed
     * @param nextHop nexthop
     */
    public NetworkEndpoint(IpAddress ipAddress, ModelKey modelKey, String nextHop) {
        this.ipAddress = ipAddress;
        this.modelKey = modelKey;
        this.nextHop = nextHop;
    }

    @Override
    public String toString() {
        // Prints only the NAT domain's key, or "null" when none is set, and leaves the context
        // out.
        return "NetworkEndpoint{" +
                "ipAddress=" + ipAddress +
                ", modelKey=" + modelKey +
                ", nextHop='" + nextHop +
                ", natDomain=" + ((natDomain == null) ? "null" : natDomain.getModelKey().getKey()) +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NetworkEndpoint that = (NetworkEndpoint) o;
        return Objects.equals(ipAddress, that.ipAddress) &&
                Objects.equals(modelKey, that.modelKey) &&
                Objects.equals(nextHop, that.nextHop) &&
                Objects.equals(natDomain, that.natDomain);
    }

    @Override
    public int hashCode() {
        // The NAT domain is mutable and part of the hash, so setting it after the endpoint is
        // placed in a hash-based collection changes its hash.
        return Objects.hash(ipAddress, modelKey, nextHop, natDomain);
    }

    public IpAddress getIpAddress() {
        return ipAddress;
    }

    public String getNextHop() {
        return nextHop;
    }

    public ModelKey getModelKey() {
        return modelKey;
    }

    public Reference getNatDomain() {
        return natDomain;
    }

    public void setNatDomain(Reference natDomain) {
        this.natDomain = natDomain;
    }

    /**
     * A VS_NIC endpoint passes both this check and isVSNic. Every type check dereferences the
     * model key, so an endpoint built with a null key throws here.
     */
    public boolean isVnicEp() {
        return modelKey.getObjectType() == ObjectType.VNIC.getNumber() ||
                modelKey.getObjectType() == ObjectType.AWS_INTERFACE_VALUE ||
                modelKey.getObjectType() == ObjectType.VS_NIC.getNumber();
    }

    public boolean isUnknownIpEp() {
        return modelKey.getObjectType() == ObjectType.UNKNOWN_IP_ADDRESS.getNumber();
    }

    public boolean isLBVirtualServerEP() {
        return modelKey.getObjectType() == ObjectType.VIRTUAL_SERVER.getNumber();
    }

    public boolean isVSNic() {
        return modelKey.getObjectType() == ObjectType.VS_NIC.getNumber();
    }

    public String getContext(String key) {
        return context.get(key);
    }

    public void putContext(String key, String value) {
        context.put(key, value);
    }

}
