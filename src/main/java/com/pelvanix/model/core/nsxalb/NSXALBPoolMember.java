/*
 * Pool member that extends LBCorePoolMember with a ratio and with cloud and tenant references;
 * NSXALBServerPool lists members by Reference in poolMembers.
 */
package com.pelvanix.model.core.nsxalb;

import com.pelvanix.model.core.Reference;

/**
 * Entity: NSXALB pool member.
 */
public class NSXALBPoolMember extends com.pelvanix.model.genericlb.core.LBCorePoolMember {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.nsxalb.NSXALBPoolMember.config";
    /**
     * A primitive int, so a member never given a ratio reports 0; nothing bounds the value.
     */
    private int ratio;

    private Reference cloudRef;
    private Reference tenantRef;

    public Reference getCloudRef() {
        return cloudRef;
    }

    public void setCloudRef(Reference cloudRef) {
        this.cloudRef = cloudRef;
    }

    public Reference getTenantRef() {
        return tenantRef;
    }

    public void setTenantRef(Reference tenantRef) {
        this.tenantRef = tenantRef;
    }

    public int getRatio() {
        return ratio;
    }

    public void setRatio(int ratio) {
        this.ratio = ratio;
    }

}
