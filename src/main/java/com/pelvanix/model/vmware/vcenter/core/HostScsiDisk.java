package com.pelvanix.model.vmware.vcenter.core;

public class HostScsiDisk extends BaseVcEntity<com.pelvanix.model.vmware.vcenter.HostScsiDisk, com.pelvanix.model.core.HostScsiDisk> {
}
