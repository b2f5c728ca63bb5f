package com.pelvanix.model.vmware.nsx.v4_0;

import java.util.ArrayList;
import java.util.List;

public class NwFabricFeatureInfoEntity extends NSXEntity<NwFabricFeatureInfo> {
    private List<NwFabricFeatureInfo> entity = new ArrayList<>();

    public List<NwFabricFeatureInfo> getEntity() {
        return entity;
    }

    public void setEntity(List<NwFabricFeatureInfo> entity) {
        this.entity = entity;
    }
}
