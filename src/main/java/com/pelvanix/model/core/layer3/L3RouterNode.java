/*
 * Layer-3 graph node for a router or VRF: name, active flag, VPN and NAT flags, a parent key, sets
 * of associated and child VRF references and a set of ObjectType sub-types. L3RouterNodeHelper
 * reads this node: parentKey decides whether it is a child VRF, and the sub-type set drives
 * isNsxtTierRouter and isNsxtT0SRRouter.
 */
package com.pelvanix.model.core.layer3;

import com.pelvanix.model.core.Reference;
import com.pelvanix.model.protobufs.ObjectType;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: L3 router node.
 */
public class L3RouterNode extends L3Node {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.layer3.L3RouterNode.config";

    private boolean active;
    private Set<Reference> associatedVrfs = new LinkedHashSet<>();
    private Set<Reference> childVrfs = new LinkedHashSet<>();
    private boolean cloudVpnEnabled;
    private boolean ipsecVpnEnabled;
    private String name;
    private boolean natEnabled;
    /**
     * For L3RouterNodeHelper.isChildVrf, null and "" both mean no parent; a value such as "r1"
     * makes the node a child VRF.
     */
    private String parentKey;
    /**
     * Several sub-types may hold at once: a set with both NSXT_TIER0_ROUTER and
     * NSXT_SERVICE_ROUTER satisfies isNsxtT0SRRouter, while either tier value alone satisfies
     * isNsxtTierRouter. Setting this to null makes those helpers throw NullPointerException.
     */
    private Set<ObjectType> subTypes = new LinkedHashSet<>();
    private Reference vpnService;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Set<Reference> getAssociatedVrfs() {
        return associatedVrfs;
    }

    public void setAssociatedVrfs(Set<Reference> associatedVrfs) {
        this.associatedVrfs = associatedVrfs;
    }

    public Set<Reference> getChildVrfs() {
        return childVrfs;
    }

    public void setChildVrfs(Set<Reference> childVrfs) {
        this.childVrfs = childVrfs;
    }

    public boolean getCloudVpnEnabled() {
        return cloudVpnEnabled;
    }

    public void setCloudVpnEnabled(boolean cloudVpnEnabled) {
        this.cloudVpnEnabled = cloudVpnEnabled;
    }

    public boolean isIpsecVpnEnabled() {
        return ipsecVpnEnabled;
    }

    public void setIpsecVpnEnabled(boolean ipsecVpnEnabled) {
        this.ipsecVpnEnabled = ipsecVpnEnabled;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isNatEnabled() {
        return natEnabled;
    }

    public void setNatEnabled(boolean natEnabled) {
        this.natEnabled = natEnabled;
    }

    public String getParentKey() {
        return parentKey;
    }

    public void setParentKey(String parentKey) {
        this.parentKey = parentKey;
    }

    public Set<ObjectType> getSubTypes() {
        return subTypes;
    }

    public void setSubTypes(Set<ObjectType> subTypes) {
        this.subTypes = subTypes;
    }

    public Reference getVpnService() {
        return vpnService;
    }

    public void setVpnService(Reference vpnService) {
        this.vpnService = vpnService;
    }
}
