package com.pelvanix.storage.utils;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.denormalized.VeriflowRegionDO;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.veriflow.core.Device;
import com.pelvanix.model.veriflow.core.enums.CategoryType;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.storage.config.ConfigStore;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.pelvanix.model.veriflow.core.serialization.GenericVeriflowEntity;
import com.pelvanix.storage.common.ConfigKey;

import com.pelvanix.model.core.GenericGuid;
import com.pelvanix.model.vmware.VMwareModelUtils;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/** Config store helpers of the verification programs. */
public class VfConfigStoreUtils {

    /** Separator of a guid scoped by its manager, manager|id|... (NSXTGuidCreator.getHostSwitchGuid). */
    private static final String GUID_SEPARATOR = "|";

    /**
     * @return (manager id, vendor id) of a guid of the form [manager]-[vendorId] (see GenericGuid)
     * or manager|vendorId; the vendor id keeps any further separators
     * @throws IllegalArgumentException for a guid of neither form
     */
    public static Pair<String, String> getManagerVendorIdPair(String guid) {
        String managerId = VMwareModelUtils.getManagerIdFromObjectGuid(guid);
        if (!managerId.equals(guid) && guid.endsWith("]")) {
            return Pair.of(managerId, VMwareModelUtils.getVendorIdFromObjectGuid(guid));
        }
        int at = guid.indexOf(GUID_SEPARATOR);
        if (at < 0) {
            throw new IllegalArgumentException("Guid has no manager part: " + guid);
        }
        return Pair.of(guid.substring(0, at), guid.substring(at + 1));
    }

    /**
     * @return (manager id, vendor id) of the guid of the object of the model key
     * @throws IllegalArgumentException when the object has no guid
     */
    public static Pair<String, String> getManagerVendorIdPair(ModelKey modelKey, ConfigStore configStore) {
        List<String> guids = Futures.getUnchecked(configStore.getObjectGUIDForId(modelKey.getCustomerId(),
                modelKey.getObjectId()));
        if (guids == null || guids.isEmpty()) {
            throw new IllegalArgumentException("No guid for " + modelKey);
        }
        return getManagerVendorIdPair(guids.get(0));
    }

    /**
     * Stores the device model as the vendor object (the _vendor group) of the device's model key
     * (or of the key of its guid, when it has none) at the time, and the device's marker (the
     * _marker group the snapshots pick their devices by) at that time.
     */
    public static void storeDeviceAsVendorObject(int customerId, Device device, long timestamp, ConfigStore configStore) {
        ConfigStoreUtils.store(customerId, configStore, device, BaseCoreEntity.PropertyName._vendor.name(), timestamp,
                false, null);
        ConfigStoreUtils.storeDeviceMarker(configStore, device.getModelKey(), String.valueOf(timestamp), timestamp);
    }

    /** As {@link #storeDeviceAsVendorObject(int, Device, long, ConfigStore)}, run on the executor. */
    public static ListenableFuture<?> storeDeviceAsVendorObject(int customerId, Device device, long timestamp,
                                                                ConfigStore configStore, ListeningExecutorService executor) {
        return executor.submit(() -> storeDeviceAsVendorObject(customerId, device, timestamp, configStore));
    }

    /**
     * @return the device model stored for the device at the time, or null when there is none
     */
    public static Device getDevice(ModelKey deviceMk, long timestamp, ConfigStore configStore) {
        return ConfigStoreUtils.retrieveVendorObject(configStore, deviceMk, Device.class, timestamp).orNull();
    }

    /**
     * @return the device model stored at the time with only the parts of the given categories
     * (interfaces, ARP table, MAC table, VRFs; its identity is always kept), or null when there is none
     */
    public static Device getDevice(ModelKey deviceMk, long timestamp, ConfigStore configStore,
                                   List<CategoryType> categories) {
        Device stored = getDevice(deviceMk, timestamp, configStore);
        if (stored == null) {
            return null;
        }
        Device device = getDevice(deviceMk, timestamp, configStore);
        device.setInterfaces(new ArrayList<>());
        device.setArpTableEntries(new ArrayList<>());
        device.setMacTableEntries(new ArrayList<>());
        device.getVrfs().clear();
        copyCategories(stored, device, categories);
        return device;
    }

    /** As {@link #getDevice(ModelKey, long, ConfigStore, List)} for the key in its text form. */
    public static Device getDevice(String deviceMk, long timestamp, ConfigStore configStore,
                                   List<CategoryType> categories) {
        return getDevice(ModelKey.create(deviceMk), timestamp, configStore, categories);
    }

    /**
     * Copies the parts of the given categories of the stored device model into the target.
     *
     * @return the target, or null when no device model is stored
     */
    public static Device getDevice(ModelKey deviceMk, long timestamp, ConfigStore configStore,
                                   List<CategoryType> categories, Device target) {
        Device stored = getDevice(deviceMk, timestamp, configStore);
        if (stored == null) {
            return null;
        }
        copyCategories(stored, target, categories);
        return target;
    }

    private static void copyCategories(Device from, Device to, List<CategoryType> categories) {
        for (CategoryType category : categories) {
            switch (category) {
                case CT_INTERFACE:
                    to.setInterfaces(from.getInterfaces());
                    break;
                case CT_ARP_TABLE:
                    to.setArpTableEntries(from.getArpTableEntries());
                    break;
                case CT_MAC_TABLE:
                    to.setMacTableEntries(from.getMacTableEntries());
                    break;
                case CT_VRFS:
                    to.getVrfs().clear();
                    to.getVrfs().putAll(new LinkedHashMap<>(from.getVrfs()));
                    break;
                default:
                    // identity (CT_DEVICE) is the device's own; the model holds no other parts
                    break;
            }
        }
    }

    /**
     * @param create when true the object id is allocated for a new guid
     * @return the model key (text form) of the object of the guid, or null when it has none and
     *         create is false
     */
    public static String getModelKey(int customerId, String guid, ObjectType objectType, boolean create,
                                     ConfigStore configStore) {
        Long objectId = create ? Futures.getUnchecked(configStore.getOrCreateObjectId(customerId, guid))
                : Futures.getUnchecked(configStore.getObjectId(customerId, guid));
        return objectId == null ? null : new ModelKey(customerId, objectType.getNumber(), objectId).getKey();
    }

    /** Stores the region as the denormalized object of its model key at the time. */
    public static void storeRegion(ConfigStore configStore, ModelKey regionMk, VeriflowRegionDO region, long timestamp) {
        ConfigStoreUtils.storeDenormObject(configStore, regionMk, region, timestamp);
    }

    /** Deletes the region's denormalized object as of the time. */
    public static void deleteRegion(int customerId, ConfigStore configStore, ModelKey regionMk, long timestamp) {
        ConfigStoreUtils.delete(customerId, configStore, regionMk, BaseCoreEntity.PropertyName._denorm.name(),
                timestamp, false);
    }

    /**
     * @return the (first) guid of the object of the model key
     * @throws IllegalArgumentException when the object has no guid
     */
    public static String getGuidFromMk(ModelKey modelKey, ConfigStore configStore) {
        List<String> guids = Futures.getUnchecked(configStore.getObjectGUIDForId(modelKey.getCustomerId(),
                modelKey.getObjectId()));
        if (guids == null || guids.isEmpty()) {
            throw new IllegalArgumentException("No guid for " + modelKey);
        }
        return guids.get(0);
    }

    /** @return the vendor id part of the guid of the object (see getManagerVendorIdPair) */
    public static String getVendorIdFromMk(ModelKey modelKey, ConfigStore configStore) {
        return getManagerVendorIdPair(modelKey, configStore).getRight();
    }

    /** Adds the customer id of the model key (string form) to the ids; nothing for no key. */
    public static void getCustomerId(String modelKey, java.util.Set<Integer> customerIds) {
        if (ModelKey.isModelKey(modelKey)) {
            customerIds.add(ModelKey.create(modelKey).getCustomerId());
        }
    }

    /** Adds the customer id of the referenced object to the ids; nothing for no reference. */
    public static void getCustomerId(com.pelvanix.model.core.LiteReference reference, java.util.Set<Integer> customerIds) {
        if (reference != null) {
            getCustomerId(reference.getModelKey(), customerIds);
        }
    }

    /** Adds the customer ids of the referenced objects to the ids. */
    public static void getCustomerIdsFromRefs(java.util.Collection<com.pelvanix.model.core.LiteReference> references,
            java.util.Set<Integer> customerIds) {
        if (references != null) {
            for (com.pelvanix.model.core.LiteReference reference : references) {
                getCustomerId(reference, customerIds);
            }
        }
    }

    /** @return the key-value store key of the peer port links topology inference found for the snapshot */
    public static String getKeyForTILinks(ModelKey snapMK) {
        return "TILinks-" + snapMK.getKey();
    }

    /** @return the key-value store key of the links topology inference no longer finds for the snapshot */
    public static String getKeyForDeletedTILinks(ModelKey snapMK) {
        return "TIDeletedLinks-" + snapMK.getKey();
    }

    /**
     * Replaces the links stored under the key (pairs of port model keys) with the given ones; they are
     * kept until replaced.
     */
    public static void storeLinksFromTI(ConfigStore configStore, int customerId,
                                        Collection<Pair<String, String>> links, String key) {
        StringBuilder text = new StringBuilder();
        for (Pair<String, String> link : links) {
            text.append(link.getLeft()).append(LINK_SEPARATOR).append(link.getRight()).append('\n');
        }
        Futures.getUnchecked(configStore.getKeyValStore().set(customerId, key, text.toString(), Long.MAX_VALUE));
    }

    /** @return the links topology inference last found for the customer's snapshot (empty when none) */
    public static List<Pair<String, String>> getActiveLinksFromTI(ConfigStore configStore, int customerId) {
        return readLinks(configStore, customerId,
                getKeyForTILinks(VfSnapshotUtils.getSnapshotMk(customerId, configStore)));
    }

    /** @return the links topology inference no longer finds and that are not yet removed (empty when none) */
    public static List<Pair<String, String>> getDeletedLinksFromTI(ConfigStore configStore, int customerId) {
        return readLinks(configStore, customerId,
                getKeyForDeletedTILinks(VfSnapshotUtils.getSnapshotMk(customerId, configStore)));
    }

    /**
     * @return every link stored for the customer's snapshot: the active ones, then the deleted ones not
     * yet removed, each once
     */
    public static List<Pair<String, String>> getAllLinksFromTI(ConfigStore configStore, int customerId) {
        Set<Pair<String, String>> all = new LinkedHashSet<>(getActiveLinksFromTI(configStore, customerId));
        all.addAll(getDeletedLinksFromTI(configStore, customerId));
        return new ArrayList<>(all);
    }

    private static final String LINK_SEPARATOR = " ";

    private static List<Pair<String, String>> readLinks(ConfigStore configStore, int customerId, String key) {
        String text = Futures.getUnchecked(configStore.getKeyValStore().get(customerId, key));
        List<Pair<String, String>> links = new ArrayList<>();
        if (text != null) {
            for (String line : text.split("\n")) {
                int at = line.indexOf(LINK_SEPARATOR);
                if (at > 0) {
                    links.add(Pair.of(line.substring(0, at), line.substring(at + 1)));
                }
            }
        }
        return links;
    }

    /** Stores the vendor object (the _vendor group) of the object of the key at the time, unless unchanged. */
    public static void storeVendorEntity(GenericVeriflowEntity vendorObject, long timestamp, ConfigKey configKey,
                                         ConfigStore configStore) {
        ModelKey modelKey = new ModelKey(configKey.customerId, configKey.objectType, configKey.objectId);
        ConfigStoreUtils.storeDenormObject(configStore, modelKey, vendorObject,
                BaseCoreEntity.PropertyName._vendor.name(), timestamp, true);
    }

    /** @return the device-model object as the JSON text the veriflow payloads hold */
    public static String writeObjectAsString(Object object) throws IOException {
        return JSON.writeValueAsString(object);
    }

    private static final ObjectMapper JSON = new ObjectMapper()
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

    /**
     * @return the model key of the canonical device of the manager's device (guid [manager]-[vendorId], see
     *         GenericGuid), of the object type, allocated on first use; null when the type is not known
     */
    public static ModelKey getCanonicalDeviceModelKey(String managerId, String vendorId, int customerId,
                                                      ObjectType objectType, ConfigStore configStore)
            throws ExecutionException, InterruptedException {
        if (objectType == null) {
            return null;
        }
        String guid = new GenericGuid(vendorId, managerId).getGuid();
        long objectId = configStore.getOrCreateObjectId(customerId, guid).get();
        return new ModelKey(customerId, objectType.getNumber(), objectId);
    }
}
