package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter virtual device file backing info object as the collector sends it, read from JSON.
 */
public class VirtualDeviceFileBackingInfo extends VirtualDeviceBackingInfo {
    private ManagedObjectReference datastore;
    private String fileName;

    public ManagedObjectReference getDatastore() {
        return datastore;
    }

    public void setDatastore(ManagedObjectReference datastore) {
        this.datastore = datastore;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
