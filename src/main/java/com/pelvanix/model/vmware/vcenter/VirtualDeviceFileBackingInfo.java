package com.pelvanix.model.vmware.vcenter;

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
