package com.pelvanix.model.core.nsxalb;

/**
 * A nsxalbtenant, as part of the model.
 */
public class NSXALBTenant {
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
