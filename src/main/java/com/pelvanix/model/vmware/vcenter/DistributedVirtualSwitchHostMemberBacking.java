package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter distributed virtual switch host member backing object as the collector sends it, read from JSON.
 */
public class DistributedVirtualSwitchHostMemberBacking {
}
