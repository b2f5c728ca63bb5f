package com.pelvanix.model.core.nsxalb;

import com.pelvanix.model.genericlb.core.GLBSEPState;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

/**
 * Entity: NSXALB pool member.
 */
public class NSXALBPoolMember extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.nsxalb.NSXALBPoolMember.config";
    private GLBSEPState state;
    private int ratio;

    private Reference cloudRef;
    private Reference lbPool;
    private String model;
    private int servicePort;
    private Reference tenantRef;
    private String vendor;

    public Reference getCloudRef() {
        return cloudRef;
    }

    public void setCloudRef(Reference cloudRef) {
        this.cloudRef = cloudRef;
    }

    public Reference getLbPool() {
        return lbPool;
    }

    public void setLbPool(Reference lbPool) {
        this.lbPool = lbPool;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public int getServicePort() {
        return servicePort;
    }

    public void setServicePort(int servicePort) {
        this.servicePort = servicePort;
    }

    public Reference getTenantRef() {
        return tenantRef;
    }

    public void setTenantRef(Reference tenantRef) {
        this.tenantRef = tenantRef;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public int getRatio() {
        return ratio;
    }

    public void setRatio(int ratio) {
        this.ratio = ratio;
    }

    public GLBSEPState getState() {
        return state;
    }

    public void setState(GLBSEPState state) {
        this.state = state;
    }
}
