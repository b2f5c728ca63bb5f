package com.pelvanix.model.core;

/**
 * Entity: security tag association data: the security tags (associated entities) of one VM.
 */
public class SecurityTagAssociationData extends IdAssociationEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.SecurityTagAssociationData.config";

    private Reference vm;

    public Reference getVm() {
        return vm;
    }

    public void setVm(Reference vm) {
        this.vm = vm;
    }
}
