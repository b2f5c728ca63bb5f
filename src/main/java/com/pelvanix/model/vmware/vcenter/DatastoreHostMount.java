package com.pelvanix.model.vmware.vcenter;

public class DatastoreHostMount {
    private ManagedObjectReference key;

    public ManagedObjectReference getKey() {
        return key;
    }

    public void setKey(ManagedObjectReference key) {
        this.key = key;
    }
}
