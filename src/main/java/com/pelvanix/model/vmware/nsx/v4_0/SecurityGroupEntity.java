package com.pelvanix.model.vmware.nsx.v4_0;

public class SecurityGroupEntity extends NSXEntity<SecurityGroup> {
    private SecurityGroup entity;

    public SecurityGroup getEntity() {
        return entity;
    }

    public void setEntity(SecurityGroup entity) {
        this.entity = entity;
    }
}
