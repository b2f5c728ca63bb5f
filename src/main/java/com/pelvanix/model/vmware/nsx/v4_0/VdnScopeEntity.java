package com.pelvanix.model.vmware.nsx.v4_0;

/**
 * The NSX vdn scope entity object as the collector sends it, read from JSON.
 */
public class VdnScopeEntity extends NSXEntity<VdnScope> {
}
