/*
 * Holds one route action's interface, link policy, VLAN id, inner and outer DSCP tags, service
 * group, WAN link, route policy and nested route config, as Gson fills them from JSON. Unset
 * strings read as "", unset Integer fields as 0, and an unset routeCfg as a new empty config built
 * on each call. An absent number and an explicit 0 give the same getter result, so only has...()
 * tells them apart.
 */
package com.pelvanix.dp.velocloud;

import com.google.gson.annotations.SerializedName;

/**
 * Part of a VeloCloud business policy, read from the entity data's JSON by name (Gson). A field
 * the JSON leaves out is unset: has...() is false and get...() gives the default, as for a
 * protobuf message.
 */
public class VeloCloudPolicyRouteDetails {

    /**
     * "interface" is a Java keyword and cannot name a field, so the field has another name and
     * this annotation maps the JSON key to it.
     */
    @SerializedName("interface")
    private String interfaceName;
    private String linkPolicy;
    private VeloCloudPolicyRouteConfig routeCfg;
    /**
     * Boxed rather than int so that a key missing from the JSON stays null; a primitive would hold
     * 0 and hasVlanId() could not report it unset.
     */
    private Integer vlanId;
    private Integer linkInnerDscpTag;
    private Integer linkOuterDscpTag;
    private String serviceGroup;
    private String linkInternalLogicalId;
    private String wanLink;
    private String routePolicy;

    public boolean hasInterface() {
        return interfaceName != null;
    }

    public String getInterface() {
        return interfaceName == null ? "" : interfaceName;
    }

    public boolean hasLinkPolicy() {
        return linkPolicy != null;
    }

    public String getLinkPolicy() {
        return linkPolicy == null ? "" : linkPolicy;
    }

    public boolean hasRouteCfg() {
        return routeCfg != null;
    }

    public VeloCloudPolicyRouteConfig getRouteCfg() {
        // The empty config returned here is not kept, so setting values on it does not change this
        // object.
        return routeCfg == null ? new VeloCloudPolicyRouteConfig() : routeCfg;
    }

    public boolean hasVlanId() {
        return vlanId != null;
    }

    public int getVlanId() {
        // For example, a JSON object with "vlanId": 0 and one with no vlanId both return 0 here;
        // hasVlanId() is true only for the first.
        return vlanId == null ? 0 : vlanId;
    }

    public boolean hasLinkInnerDscpTag() {
        return linkInnerDscpTag != null;
    }

    public int getLinkInnerDscpTag() {
        return linkInnerDscpTag == null ? 0 : linkInnerDscpTag;
    }

    public boolean hasLinkOuterDscpTag() {
        return linkOuterDscpTag != null;
    }

    public int getLinkOuterDscpTag() {
        return linkOuterDscpTag == null ? 0 : linkOuterDscpTag;
    }

    public boolean hasServiceGroup() {
        return serviceGroup != null;
    }

    public String getServiceGroup() {
        return serviceGroup == null ? "" : serviceGroup;
    }

    public boolean hasLinkInternalLogicalId() {
        return linkInternalLogicalId != null;
    }

    public String getLinkInternalLogicalId() {
        return linkInternalLogicalId == null ? "" : linkInternalLogicalId;
    }

    public boolean hasWanLink() {
        return wanLink != null;
    }

    public String getWanLink() {
        return wanLink == null ? "" : wanLink;
    }

    public boolean hasRoutePolicy() {
        return routePolicy != null;
    }

    public String getRoutePolicy() {
        return routePolicy == null ? "" : routePolicy;
    }
}
