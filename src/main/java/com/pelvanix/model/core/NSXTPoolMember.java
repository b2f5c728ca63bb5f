package com.pelvanix.model.core;

import com.pelvanix.model.genericlb.core.GLBSEPState;
/**
 * Entity: NSXT pool member.
 */
public class NSXTPoolMember extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.NSXTPoolMember.config";
    private GLBSEPState state;

    private boolean backupMember;
    private int connectionLimit;
    private Reference lbDevice;
    private Reference lbPool;
    private String model;
    private int servicePort;
    private int weight;

    public boolean getBackupMember() {
        return backupMember;
    }

    public void setBackupMember(boolean backupMember) {
        this.backupMember = backupMember;
    }

    public int getConnectionLimit() {
        return connectionLimit;
    }

    public void setConnectionLimit(int connectionLimit) {
        this.connectionLimit = connectionLimit;
    }

    public Reference getLbDevice() {
        return lbDevice;
    }

    public void setLbDevice(Reference lbDevice) {
        this.lbDevice = lbDevice;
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

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public GLBSEPState getState() {
        return state;
    }

    public void setState(GLBSEPState state) {
        this.state = state;
    }
}
