package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter datastore host mount object as the collector sends it, read from JSON.
 */
public class DatastoreHostMount {
    private ManagedObjectReference key;

    public ManagedObjectReference getKey() {
        return key;
    }

    public void setKey(ManagedObjectReference key) {
        this.key = key;
    }
}
