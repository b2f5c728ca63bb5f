package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter vmware distributed virtual switch object as the collector sends it, read from JSON.
 */
public class VmwareDistributedVirtualSwitch extends DistributedVirtualSwitch {
}
