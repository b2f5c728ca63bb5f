/*
 * Holds one leg of a route: the NAT domain it crosses, the source and destination IPs, and the VRF
 * keys it runs from and to. Instances come only from create or inverse, both through the private
 * constructor, which rejects null IPs; the domain and VRF keys may be null.
 */
package com.pelvanix.network.l3.forwarding;

import com.google.common.base.Preconditions;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.NatDomain;
import com.pelvanix.model.core.system.ModelKey;

public class RouteSegment {
    private NatDomain natDomain;
    private ModelKey fromVRF;
    private ModelKey toVRF;
    private IpAddress srcIp;
    private IpAddress dstIp;

    public static RouteSegment create(NatDomain segmentDomain, IpAddress srcIp, IpAddress dstIp, ModelKey fromVRF, ModelKey toVRF) {
        return new RouteSegment(segmentDomain, srcIp, dstIp, fromVRF, toVRF);
    }

    private RouteSegment(NatDomain domain, IpAddress srcIp, IpAddress dstIp, ModelKey fromVRF, ModelKey toVRF) {
        Preconditions.checkNotNull(srcIp);
        Preconditions.checkNotNull(dstIp);
        this.srcIp = srcIp;
        this.dstIp = dstIp;
        this.natDomain = domain;
        this.fromVRF = fromVRF;
        this.toVRF = toVRF;
    }

    public IpAddress getDstIp() {
        return dstIp;
    }

    public IpAddress getSrcIp() {
        return srcIp;
    }

    public NatDomain getNatDomain() {
        return natDomain;
    }

    public ModelKey getFromVRF() {
        return fromVRF;
    }

    public ModelKey getToVRF() {
        return toVRF;
    }

    /**
     * Swaps both the IPs and the VRF keys but keeps the domain, so the result describes the same
     * leg in the reverse direction.
     */
    public RouteSegment inverse() {
        return new RouteSegment(natDomain, dstIp, srcIp, toVRF, fromVRF);
    }

    @Override
    public String toString() {
        return "RouteSegment{" +
                ", natDomain=" + natDomain +
                ", fromVRF=" + fromVRF +
                ", toVRF=" + toVRF +
                ", srcIp=" + srcIp +
                ", dstIp=" + dstIp +
                '}';
    }
}
