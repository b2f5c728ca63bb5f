package com.pelvanix.model.vmware.nsx.v4_0;

/**
 * The NSX application group entity object as the collector sends it, read from JSON.
 */
public class ApplicationGroupEntity extends NSXEntity<ApplicationGroup> {
}
