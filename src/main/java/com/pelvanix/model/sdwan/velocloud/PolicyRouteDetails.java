/*
 * Holds how one traffic direction of a policy action is routed. It keeps link and router interface
 * references, link and route policies, a preferred service group, inner and outer DSCP tags, a
 * VLAN and a nested PolicyRouteConfig. PolicyAction holds three of these, one for each direction.
 */
package com.pelvanix.model.sdwan.velocloud;

import com.pelvanix.model.core.sdwan.SDWanPolicyEnums.LinkPolicy;
import com.pelvanix.model.core.sdwan.SDWanPolicyEnums.RoutePolicy;

import com.pelvanix.model.core.sdwan.SDWanPolicyEnums.ServiceGroup;
import com.pelvanix.model.core.Reference;
/**
 * A SD-WAN object as the collector sends it (read from JSON).
 */
public class PolicyRouteDetails {
    private Reference link;
    /**
     * The inner and outer tags are separate ints that default to 0, so an unset tag and a tag of 0
     * look the same.
     */
    private int linkInnerDscpTag;
    private int linkOuterDscpTag;
    private LinkPolicy linkPolicy;
    /**
     * Typed as the ServiceGroup enum, not as a reference; null when unset.
     */
    private ServiceGroup preference;
    /**
     * Null unless set, so callers must check it before reading its edges.
     */
    private PolicyRouteConfig routeConfig;
    private RoutePolicy routePolicy;
    private Reference routerInterface;
    /**
     * An int, so an absent VLAN reads as 0.
     */
    private int vlan;

    public Reference getLink() {
        return link;
    }

    public void setLink(Reference link) {
        this.link = link;
    }

    public int getLinkInnerDscpTag() {
        return linkInnerDscpTag;
    }

    public void setLinkInnerDscpTag(int linkInnerDscpTag) {
        this.linkInnerDscpTag = linkInnerDscpTag;
    }

    public int getLinkOuterDscpTag() {
        return linkOuterDscpTag;
    }

    public void setLinkOuterDscpTag(int linkOuterDscpTag) {
        this.linkOuterDscpTag = linkOuterDscpTag;
    }

    public LinkPolicy getLinkPolicy() {
        return linkPolicy;
    }

    public void setLinkPolicy(LinkPolicy linkPolicy) {
        this.linkPolicy = linkPolicy;
    }

    public ServiceGroup getPreference() {
        return preference;
    }

    public void setPreference(ServiceGroup preference) {
        this.preference = preference;
    }

    public PolicyRouteConfig getRouteConfig() {
        return routeConfig;
    }

    public void setRouteConfig(PolicyRouteConfig routeConfig) {
        this.routeConfig = routeConfig;
    }

    public RoutePolicy getRoutePolicy() {
        return routePolicy;
    }

    public void setRoutePolicy(RoutePolicy routePolicy) {
        this.routePolicy = routePolicy;
    }

    public Reference getRouterInterface() {
        return routerInterface;
    }

    public void setRouterInterface(Reference routerInterface) {
        this.routerInterface = routerInterface;
    }

    public int getVlan() {
        return vlan;
    }

    public void setVlan(int vlan) {
        this.vlan = vlan;
    }
}
