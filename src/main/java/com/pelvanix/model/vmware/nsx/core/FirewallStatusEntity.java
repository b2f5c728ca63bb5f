package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.FirewallRuntime;

/**
 * What a store program receives: the FirewallStatusEntity payload of an SDM, parsed into its vendor object, and
 * the FirewallRuntime built from it.
 */
public class FirewallStatusEntity extends BaseNsxEntity<com.pelvanix.model.vmware.nsx.v4_0.FirewallStatusEntity, FirewallRuntime> {
}
