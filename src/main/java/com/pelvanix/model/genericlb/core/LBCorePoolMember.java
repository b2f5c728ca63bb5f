package com.pelvanix.model.genericlb.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

public class LBCorePoolMember extends BaseDataEntity {
    private Reference lbDevice;
    private Reference lbPool;
    private Reference lbServiceNode;
    private String model;
    private String state;
    private String vendor;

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

    public Reference getLbServiceNode() {
        return lbServiceNode;
    }

    public void setLbServiceNode(Reference lbServiceNode) {
        this.lbServiceNode = lbServiceNode;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }
}
