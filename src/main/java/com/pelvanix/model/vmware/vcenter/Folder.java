package com.pelvanix.model.vmware.vcenter;

import java.util.ArrayList;
import java.util.List;

public class Folder extends ManagedEntity {
    private List<ManagedObjectReference> childEntity = new ArrayList<>();

    public List<ManagedObjectReference> getChildEntity() {
        return childEntity;
    }

    public void setChildEntity(List<ManagedObjectReference> childEntity) {
        this.childEntity = childEntity;
    }
}
