/*
 * Data entity for an NSXALB cloud: its type and state enums, MTU, DHCP and static-route switches,
 * and references to an NSX manager, a tenant and vcRef. All of these are plain fields with getters
 * and setters; nothing is computed or checked.
 */
package com.pelvanix.model.core.nsxalb;

import com.pelvanix.model.vmware.nsxalb.NSXALBCloudType;
import com.pelvanix.model.vmware.nsxalb.NSXALBCloudState;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

/**
 * Entity: NSXALB cloud.
 */
public class NSXALBCloud extends BaseDataEntity {
    /**
     * Entity type key: the class's fully qualified name plus ".config".
     */
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.nsxalb.NSXALBCloud.config";
    private NSXALBCloudType type;
    private NSXALBCloudState state;
    /**
     * 0 until set, since it is a primitive int.
     */
    private int mtu;

    /**
     * Boxed Booleans, so each switch has three states: null when never set, then true or false;
     * unboxing a null into a boolean throws NullPointerException.
     */
    private Boolean enableDHCP;
    private Boolean enableStaticRoutes;
    private Reference nsxManagerRef;
    private Reference tenantRef;
    private Reference vcRef;

    public Boolean getEnableDHCP() {
        return enableDHCP;
    }

    public void setEnableDHCP(Boolean enableDHCP) {
        this.enableDHCP = enableDHCP;
    }

    public Boolean getEnableStaticRoutes() {
        return enableStaticRoutes;
    }

    public void setEnableStaticRoutes(Boolean enableStaticRoutes) {
        this.enableStaticRoutes = enableStaticRoutes;
    }

    public Reference getNsxManagerRef() {
        return nsxManagerRef;
    }

    public void setNsxManagerRef(Reference nsxManagerRef) {
        this.nsxManagerRef = nsxManagerRef;
    }

    public Reference getTenantRef() {
        return tenantRef;
    }

    public void setTenantRef(Reference tenantRef) {
        this.tenantRef = tenantRef;
    }

    public Reference getVcRef() {
        return vcRef;
    }

    public void setVcRef(Reference vcRef) {
        this.vcRef = vcRef;
    }

    public int getMtu() {
        return mtu;
    }

    public void setMtu(int mtu) {
        this.mtu = mtu;
    }

    public NSXALBCloudState getState() {
        return state;
    }

    public void setState(NSXALBCloudState state) {
        this.state = state;
    }

    public NSXALBCloudType getType() {
        return type;
    }

    public void setType(NSXALBCloudType type) {
        this.type = type;
    }
}
