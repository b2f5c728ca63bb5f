package com.pelvanix.model.vmware.vcenter;

public class DatastoreHostMount {
    private boolean key;

    public boolean getKey() {
        return key;
    }

    public void setKey(boolean key) {
        this.key = key;
    }
}
