package com.pelvanix.model.cloud.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.List;

public class CloudVirtualMachine extends BaseDataEntity {
    private Reference cloudNetwork;
    private int memoryMB;
    private List<Reference> vnics = new ArrayList<>();

    public Reference getCloudNetwork() {
        return cloudNetwork;
    }

    public void setCloudNetwork(Reference cloudNetwork) {
        this.cloudNetwork = cloudNetwork;
    }

    public int getMemoryMB() {
        return memoryMB;
    }

    public void setMemoryMB(int memoryMB) {
        this.memoryMB = memoryMB;
    }

    public List<Reference> getVnics() {
        return vnics;
    }

    public void setVnics(List<Reference> vnics) {
        this.vnics = vnics;
    }
}
