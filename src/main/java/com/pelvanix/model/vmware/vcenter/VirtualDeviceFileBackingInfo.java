package com.pelvanix.model.vmware.vcenter;

public class VirtualDeviceFileBackingInfo {
    private boolean datastore;
    private String fileName;

    public boolean getDatastore() {
        return datastore;
    }

    public void setDatastore(boolean datastore) {
        this.datastore = datastore;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
