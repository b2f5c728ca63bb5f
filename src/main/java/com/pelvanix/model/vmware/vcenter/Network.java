package com.pelvanix.model.vmware.vcenter;

public class Network extends ManagedEntity {
}
