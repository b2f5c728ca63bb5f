/*
 * Keeps two sets of model keys, one for device collections and one for redundancy protocol
 * collections, with no lookups or checks of its own.
 */
package com.pelvanix.model.veriflow;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.system.ModelKey;
import java.util.HashSet;
import java.util.Set;

/**
 * The device collections and redundancy protocol collections topology inference stored for a
 * snapshot (their model keys).
 */
public class DeviceCollectionCatalog extends BaseDataEntity {
    /**
     * Both HashSets start empty, keep no order and hold an equal key once; getters return the live
     * sets, and setters store the given set, null included.
     */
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
