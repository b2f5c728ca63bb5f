package com.pelvanix.model.vmware.nsx.v4_0;

/**
 * The NSX deployed services entity object as the collector sends it, read from JSON.
 */
public class DeployedServicesEntity extends NSXEntity<DeployedServices> {
}
