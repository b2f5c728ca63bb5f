package com.pelvanix.storage.utils;

import com.google.common.util.concurrent.Futures;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.veriflow.NetworkSnapshot;
import com.pelvanix.model.veriflow.SnapshotDeviceData;
import com.pelvanix.model.veriflow.SnapshotDeviceStage;
import com.pelvanix.model.veriflow.SnapshotErrorState;
import com.pelvanix.model.veriflow.SnapshotErrorType;
import com.pelvanix.model.veriflow.core.AclList;
import com.pelvanix.model.veriflow.core.Device;
import com.pelvanix.programs.vf.NetworkMapManagerFilter;
import com.google.protobuf.InvalidProtocolBufferException;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.PolicyManager;

import java.util.Base64;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Set;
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

    /**
     * @param latest true: the snapshot version at or before the time; false: only a snapshot taken
     *               exactly at the time
     * @return the customer's network snapshot, or null when there is none
     */
    public static NetworkSnapshot getNetworkSnapshot(ConfigStore configStore, ModelKey snapMK, long timestamp,
                                                     boolean latest) {
        NetworkSnapshot snapshot = Futures.getUnchecked(ConfigStoreUtils.retrieveCanonicalObjectAsync(configStore,
                snapMK, NetworkSnapshot.class, timestamp));
        if (snapshot == null || (!latest && snapshot.getSnapshotTs() != timestamp)) {
            return null;
        }
        return snapshot;
    }

    /** Stores the snapshot as the canonical version of its model key at its snapshot time. */
    public static void storeSnapshot(NetworkSnapshot snapshot, ConfigStore configStore,
                                     ChangeEventQueue changeEventQueue) {
        ConfigStoreUtils.store(snapshot.getModelKey(), configStore, snapshot,
                BaseCoreEntity.PropertyName._canonical.name(), snapshot.getSnapshotTs(), true, changeEventQueue);
    }

    /**
     * @return the snapshot entry of the device: read at time td, its marker time, unknown when the
     *         device is known only as another device's neighbour; the config store is not read here
     */
    public static SnapshotDeviceData createSnapshotDeviceData(ModelKey deviceMk, long td, long markerTs,
                                                              boolean unknown, ConfigStore configStore) {
        SnapshotDeviceData deviceData = new SnapshotDeviceData();
        deviceData.setDevice(new Reference(deviceMk));
        deviceData.setTd(td);
        deviceData.setMarkerTs(Long.toString(markerTs));
        deviceData.setUnknown(unknown);
        deviceData.setStage(SnapshotDeviceStage.TI_DONE);
        return deviceData;
    }

    /** @return the snapshot's entry of the device, or null when the snapshot does not hold it */
    public static SnapshotDeviceData getSnapshotDevice(NetworkSnapshot snapshot, ModelKey deviceMk) {
        for (SnapshotDeviceData deviceData : snapshot.getDevices()) {
            if (deviceData.getDevice() != null && deviceMk.equals(deviceData.getDevice().getModelKey())) {
                return deviceData;
            }
        }
        return null;
    }

    public static void addSnapshotError(NetworkSnapshot snapshot, SnapshotErrorType errorType, String description) {
        if (snapshot.getErrorState() == null) {
            snapshot.setErrorState(new SnapshotErrorState());
        }
        snapshot.getErrorState().addError(errorType, description);
    }

    public static void addDeviceError(SnapshotDeviceData deviceData, SnapshotErrorType errorType, String description) {
        if (deviceData.getErrorState() == null) {
            deviceData.setErrorState(new SnapshotErrorState());
        }
        deviceData.getErrorState().addError(errorType, description);
    }

    /** Marks that a device of the snapshot ran into an error. */
    public static void setAnyDeviceErrored(NetworkSnapshot snapshot) {
        snapshot.setAnyDeviceErrored(true);
    }

    /** @return true for the shared devices the virtual network converters create */
    public static boolean isSharedDeviceType(int objectType) {
        return objectType == ObjectType.VF_SHARED_DEVICE.getNumber();
    }

    /**
     * @return true for a device the NSX converter creates: a virtual host switch or router, or a
     *         shared device
     */
    public static boolean isNsxDevice(SnapshotDeviceData deviceData) {
        int objectType = deviceData.getDevice().getModelKey().getObjectType();
        return objectType == ObjectType.VIRTUAL_HOST_SWITCH.getNumber()
                || objectType == ObjectType.VIRTUAL_HOST_ROUTER.getNumber() || isSharedDeviceType(objectType);
    }

    /**
     * @param additionalOTs the kinds of model (firewall, load balancer, VM) the later stages read for the
     *                      device besides its own; the entry itself does not hold them
     * @return the snapshot entry of the device read at time td, with its marker time and the rule count
     *         of its device model stored then (the entries of its ACL lists), or -1 when no device model
     *         was stored for it (its parsed data is missing)
     */
    public static SnapshotDeviceData createSnapshotDeviceData(ModelKey deviceMk, long td, long markerTs,
                                                              Set<ObjectType> additionalOTs, ConfigStore configStore) {
        SnapshotDeviceData deviceData = createSnapshotDeviceData(deviceMk, td, markerTs, false, configStore);
        Device device = VfConfigStoreUtils.getDevice(deviceMk, td, configStore);
        int ruleCount = -1;
        if (device != null) {
            ruleCount = 0;
            for (AclList aclList : device.getAclLists().values()) {
                ruleCount += aclList.getEntries() == null ? 0 : aclList.getEntries().size();
            }
        }
        deviceData.setRuleCount(ruleCount);
        return deviceData;
    }

    /** Key-value store key of a customer's manager filter of the network snapshots. */
    public static final String NETWORK_MAP_MANAGER_FILTER_KEY = "NetworkMapManagerFilter";

    /**
     * @return the customer's manager filter (stored as Base64 text of the message), empty when none is
     *         stored or it cannot be read
     */
    public static NetworkMapManagerFilter.Builder fetchNetworkMapManagerFilter(int customerId, ConfigStore configStore) {
        NetworkMapManagerFilter.Builder builder = NetworkMapManagerFilter.newBuilder();
        String value = Futures.getUnchecked(configStore.getKeyValStore().get(customerId, NETWORK_MAP_MANAGER_FILTER_KEY));
        if (value != null) {
            try {
                builder.mergeFrom(Base64.getDecoder().decode(value));
            } catch (IllegalArgumentException | InvalidProtocolBufferException e) {
                return NetworkMapManagerFilter.newBuilder();
            }
        }
        return builder;
    }

    /**
     * @return the device types of the customer the snapshots can hold: the types of which some device
     *         has a device marker (its path-verification data is collected) not deleted now
     */
    public static Set<ObjectType> getSupportedDeviceTypes(int customerId, ConfigStore configStore) {
        Set<ObjectType> types = EnumSet.noneOf(ObjectType.class);
        for (ObjectType objectType : ObjectType.values()) {
            if (isSupportedDeviceType(objectType.getNumber(), customerId, configStore)) {
                types.add(objectType);
            }
        }
        return types;
    }

    /** @return whether the device type is one of the customer's supported device types (see above) */
    public static boolean isSupportedDeviceType(int objectType, int customerId, ConfigStore configStore) {
        return Futures.getUnchecked(ConfigStoreUtils.retrieveAllIdsAt(configStore,
                BaseCoreEntity.PropertyName._marker.name(), objectType, Clock.instance().getCurrentTimeMillis(),
                customerId)).iterator().hasNext();
    }

    /** Feature switch (FEATURES policy namespace) that lets paths go through Cisco UCS fabric extenders. */
    public static final String NAV_FEX_FEATURE = "enableNAVCiscoUCSFEX";

    /**
     * @return whether the customer has the fabric extender switch on (set for it or system-wide);
     *         off unless set
     */
    public static boolean isNavFexEnabled(int customerId, ConfigStore configStore) {
        return PolicyManager.loadFromSystemProperties(configStore).getSystemValue(customerId,
                IPolicyManager.NAMESPACE.FEATURES.value, NAV_FEX_FEATURE, Boolean.FALSE);
    }
}
