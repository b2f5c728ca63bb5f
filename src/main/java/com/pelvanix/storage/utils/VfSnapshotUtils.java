package com.pelvanix.storage.utils;

import com.google.common.util.concurrent.Futures;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.veriflow.SnapshotDeviceData;
import com.pelvanix.storage.config.ConfigStore;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Helpers over the network snapshots of the path-verification programs.
 */
public class VfSnapshotUtils {

    /**
     * @return true when the snapshot's device is shown in the topology: every device but the
     *         unknown ones (neighbours known only from other devices, with no model of their own)
     */
    public static boolean displayDeviceInUI(SnapshotDeviceData deviceData) {
        return !deviceData.isUnknown();
    }

    /** Guid of a customer's network snapshot object (one per customer; its versions are the snapshots). */
    private static final String SNAPSHOT_GUID = "NetworkSnapshot";

    /**
     * @return the model key of the customer's network snapshot object, allocated on first use
     */
    public static ModelKey getSnapshotMk(Integer customerId, ConfigStore configStore) {
        long objectId = Futures.getUnchecked(configStore.getOrCreateObjectId(customerId, SNAPSHOT_GUID));
        return new ModelKey(customerId, ObjectType.NETWORK_SNAPSHOT.getNumber(), objectId);
    }

    /**
     * @return true for a device that topology inference skips: a blocklisted device, for which a
     *         basic device model is stored and read by the later stages instead
     */
    public static boolean ignoreDeviceInTI(SnapshotDeviceData deviceData) {
        return deviceData.isBlocked();
    }

    /**
     * @return each device of the customer with a device marker (the _marker group the catalog store
     *         writes) not deleted at the time, with the time of its marker version: the time its data
     *         is read at for the snapshot
     */
    public static Map<ModelKey, Long> getDeviceTsPairsForSnapshot(ConfigStore configStore, long timestamp,
                                                                 Integer customerId) {
        Map<ModelKey, Long> deviceTs = new LinkedHashMap<>();
        for (ObjectType objectType : ObjectType.values()) {
            for (ModelKey.WithTime device : Futures.getUnchecked(ConfigStoreUtils.retrieveAllIdsAt(configStore,
                    BaseCoreEntity.PropertyName._marker.name(), objectType.getNumber(), timestamp, customerId))) {
                deviceTs.put(device.getModelKey(), device.getTimestamp());
            }
        }
        return deviceTs;
    }
}
