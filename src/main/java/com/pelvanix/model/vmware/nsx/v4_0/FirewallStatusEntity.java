package com.pelvanix.model.vmware.nsx.v4_0;

/**
 * The NSX firewall status entity object as the collector sends it, read from JSON.
 */
public class FirewallStatusEntity extends NSXEntity<FirewallStatus> {
}
