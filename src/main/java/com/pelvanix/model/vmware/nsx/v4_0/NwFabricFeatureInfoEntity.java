package com.pelvanix.model.vmware.nsx.v4_0;

import java.util.List;

/**
 * The NSX nw fabric feature info entity object as the collector sends it, read from JSON.
 */
public class NwFabricFeatureInfoEntity extends NSXEntity<List<NwFabricFeatureInfo>> {
}
