package com.pelvanix.model.vmware.nsx.v4_0;

/**
 * The NSX fabric agent entity object as the collector sends it, read from JSON.
 */
public class FabricAgentEntity extends NSXEntity<FabricAgent> {
}
