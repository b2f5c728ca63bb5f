package com.pelvanix.model.core;

/**
 * Entity: kernel virtual machine.
 */
public class KernelVirtualMachine extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.KernelVirtualMachine.config";

    private Reference host;

    public Reference getHost() {
        return host;
    }

    public void setHost(Reference host) {
        this.host = host;
    }
}
