package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter virtual device backing info object as the collector sends it, read from JSON.
 */
public class VirtualDeviceBackingInfo {
}
