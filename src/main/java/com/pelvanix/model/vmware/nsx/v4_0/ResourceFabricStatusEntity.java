package com.pelvanix.model.vmware.nsx.v4_0;

import java.util.ArrayList;
import java.util.List;

public class ResourceFabricStatusEntity extends NSXEntity<ResourceFabricStatus> {
    private List<ResourceFabricStatus> entity = new ArrayList<>();

    public List<ResourceFabricStatus> getEntity() {
        return entity;
    }

    public void setEntity(List<ResourceFabricStatus> entity) {
        this.entity = entity;
    }
}
