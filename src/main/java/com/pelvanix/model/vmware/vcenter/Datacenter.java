package com.pelvanix.model.vmware.vcenter;

public class Datacenter extends ManagedEntity {
}
