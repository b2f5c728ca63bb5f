package com.pelvanix.model.vmware.nsx.v4_0;

import java.util.List;

public class NwFabricFeatureInfoEntity extends NSXEntity<List<NwFabricFeatureInfo>> {
}
