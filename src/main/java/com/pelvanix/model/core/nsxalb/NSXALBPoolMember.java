package com.pelvanix.model.core.nsxalb;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * Entity: nsxalbpool member.
 */
public class NSXALBPoolMember extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.nsxalb.NSXALBPoolMember.config";
    private String model;
    private int servicePort;
    private String vendor;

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

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }
}
