package com.pelvanix.model.veriflow;

import com.pelvanix.model.core.system.ModelKey;
import java.util.HashSet;
import java.util.Set;

/**
 * A path-verification object as the collector sends it (read from JSON).
 */
public class DeviceCollectionCatalog {
    private Set<ModelKey> deviceCollectionModelKeys = new HashSet<>();
    private Set<ModelKey> redundancyProtoCollectionModelKeys = new HashSet<>();

    public Set<ModelKey> getDeviceCollectionModelKeys() {
        return deviceCollectionModelKeys;
    }

    public void setDeviceCollectionModelKeys(Set<ModelKey> deviceCollectionModelKeys) {
        this.deviceCollectionModelKeys = deviceCollectionModelKeys;
    }

    public Set<ModelKey> getRedundancyProtoCollectionModelKeys() {
        return redundancyProtoCollectionModelKeys;
    }

    public void setRedundancyProtoCollectionModelKeys(Set<ModelKey> redundancyProtoCollectionModelKeys) {
        this.redundancyProtoCollectionModelKeys = redundancyProtoCollectionModelKeys;
    }
}
