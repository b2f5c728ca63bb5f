package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter vmknic object as the collector sends it, read from JSON.
 */
public class VMKNIC {
}
