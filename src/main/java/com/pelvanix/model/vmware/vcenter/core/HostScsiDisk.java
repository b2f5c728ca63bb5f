package com.pelvanix.model.vmware.vcenter.core;

/**
 * What a store program receives: the HostDisk payload of an SDM, parsed into its vendor object, and
 * the HostScsiDisk built from it.
 */
public class HostScsiDisk extends BaseVcEntity<com.pelvanix.model.vmware.vcenter.HostDisk, com.pelvanix.model.core.HostScsiDisk> {
}
