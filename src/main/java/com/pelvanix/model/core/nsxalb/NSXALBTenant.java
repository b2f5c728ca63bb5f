/*
 * Entity for a tenant that carries three optional Boolean settings on top of the inherited entity
 * data. NSXALBVirtualServer points to a tenant through its tenantRef.
 */
package com.pelvanix.model.core.nsxalb;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * Entity: NSXALB tenant.
 */
public class NSXALBTenant extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.nsxalb.NSXALBTenant.config";

    /**
     * These are boxed Booleans, each null until set, so readers must treat null as distinct from
     * false. Unboxing a null into a boolean throws NullPointerException.
     */
    private Boolean accessToProviderSE;
    private Boolean seInProviderContext;
    private Boolean tenantVRF;

    public Boolean getAccessToProviderSE() {
        return accessToProviderSE;
    }

    public void setAccessToProviderSE(Boolean accessToProviderSE) {
        this.accessToProviderSE = accessToProviderSE;
    }

    public Boolean getSeInProviderContext() {
        return seInProviderContext;
    }

    public void setSeInProviderContext(Boolean seInProviderContext) {
        this.seInProviderContext = seInProviderContext;
    }

    public Boolean getTenantVRF() {
        return tenantVRF;
    }

    public void setTenantVRF(Boolean tenantVRF) {
        this.tenantVRF = tenantVRF;
    }
}
