package com.pelvanix.model.vmware.vcenter;

public class VirtualMachine extends ManagedEntity {
}
