package com.pelvanix.model.vmware.nsx.v4_0;

public class SecurityTagMemberBasicInfoListEntity extends NSXEntity<Object> {
    private String entity;

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }
}
