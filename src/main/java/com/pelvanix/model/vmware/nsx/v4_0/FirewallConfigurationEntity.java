package com.pelvanix.model.vmware.nsx.v4_0;

/**
 * The NSX firewall configuration entity object as the collector sends it, read from JSON.
 */
public class FirewallConfigurationEntity extends NSXEntity<FirewallConfiguration> {
}
