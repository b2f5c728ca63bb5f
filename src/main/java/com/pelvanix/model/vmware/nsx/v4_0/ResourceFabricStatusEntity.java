package com.pelvanix.model.vmware.nsx.v4_0;

/**
 * The NSX resource fabric status entity object as the collector sends it, read from JSON.
 */
public class ResourceFabricStatusEntity extends NSXEntity<java.util.List<ResourceFabricStatus>> {
}
