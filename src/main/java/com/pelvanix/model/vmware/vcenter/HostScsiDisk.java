package com.pelvanix.model.vmware.vcenter;

public class HostScsiDisk extends ManagedEntity {
}
