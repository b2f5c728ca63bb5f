package com.pelvanix.model.vmware.nsx.v4_0;

/**
 * The NSX vshield app configuration entity object as the collector sends it, read from JSON.
 */
public class VshieldAppConfigurationEntity extends NSXEntity<VshieldAppConfiguration> {
}
