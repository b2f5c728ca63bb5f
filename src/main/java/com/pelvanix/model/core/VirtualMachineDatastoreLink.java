package com.pelvanix.model.core;

/**
 * Entity: virtual machine datastore link.
 */
public class VirtualMachineDatastoreLink extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.VirtualMachineDatastoreLink.config";
}
