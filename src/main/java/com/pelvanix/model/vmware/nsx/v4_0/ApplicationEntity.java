package com.pelvanix.model.vmware.nsx.v4_0;

public class ApplicationEntity extends NSXEntity<Application> {
    private Application entity;

    public Application getEntity() {
        return entity;
    }

    public void setEntity(Application entity) {
        this.entity = entity;
    }
}
