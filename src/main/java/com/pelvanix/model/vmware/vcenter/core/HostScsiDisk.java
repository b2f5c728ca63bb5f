package com.pelvanix.model.vmware.vcenter.core;

/**
 * What a store program receives: the HostScsiDisk payload of an SDM, parsed into its vendor object, and
 * the HostScsiDisk built from it.
 */
public class HostScsiDisk extends BaseVcEntity<com.pelvanix.model.vmware.vcenter.HostScsiDisk, com.pelvanix.model.core.HostScsiDisk> {
}
